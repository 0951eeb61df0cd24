/*
 * Supplies the record-or-value serializer, deserializer and track extractor used for haystack
 * persistence. The class has no fields, so the single shared INSTANCE serves all callers.
 */
package com.avast.clockwork.muck;

import com.avast.clockwork.proto.Mr;
import com.avast.clockwork.util.RecordOrValueDeserializer;
import com.avast.clockwork.util.RecordOrValueSerializer;
import com.google.common.base.Function;

public class RecordOrValueHayStackPersistence implements HayStackPersistence<Mr.RecordOrValue> {

    public static final RecordOrValueHayStackPersistence INSTANCE = new RecordOrValueHayStackPersistence();

    /**
     * Each call builds a fresh deserializer, so no two callers share one.
     */
    @Override
    public RecordOrValueDeserializer newDeserializer() {
        return new RecordOrValueDeserializer();
    }

    @Override
    public RecordOrValueSerializer newSerializer() {
        return new RecordOrValueSerializer();
    }

    /**
     * The returned function maps each element to the track number stored inside it.
     */
    @Override
    public Function<Mr.RecordOrValue, Integer> newTracker() {
        return new Function<Mr.RecordOrValue, Integer>() {
            @Override
            public Integer apply(Mr.RecordOrValue recordOrValue) {
                return recordOrValue.getTrack();
            }
        };
    }
}
