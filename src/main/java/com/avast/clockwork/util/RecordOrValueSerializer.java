package com.avast.clockwork.util;

import com.avast.clockwork.proto.Mr.Record;
import com.avast.clockwork.proto.Mr.RecordOrValue;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * Serializes {@link RecordOrValue} elements, keeping the record only where its key changes - helper function on an
 * iterator of {@link RecordOrValue} elements
 */
public class RecordOrValueSerializer implements Function<RecordOrValue, Iterator<ByteBuffer>> {

    private Record contextRecord = null;

    public RecordOrValueSerializer() {
    }

    @Override
    public Iterator<ByteBuffer> apply(RecordOrValue input) {
        RecordOrValue output;
        // Only the key is compared, so consecutive elements with equal keys lose their record even
        // if other record fields differ; RecordOrValueDeserializer restores it from the preceding
        // element.
        if (this.contextRecord == null) {
            // first context record in this file
            this.contextRecord = input.getRecord();
            // The first element must carry a record, or IllegalArgumentException is thrown.
            Preconditions.checkArgument(input.hasRecord() && this.contextRecord != null, "First record must not be null");
            output = input;

        } else if (input.hasRecord() && 0 != input.getRecord().getKey().asReadOnlyByteBuffer()
                .compareTo(contextRecord.getKey().asReadOnlyByteBuffer())) {
            // RV contains a new Record, thus contextRecord changes - also used below
            this.contextRecord = input.getRecord();
            output = input;

        } else {
            // nothing changes, the record is going to be cleared in the RV
            output = input.toBuilder().clearRecord().build();
        }

        // Always exactly one buffer per input element.
        return Iterators.singletonIterator(output.toByteString().asReadOnlyByteBuffer());
    }
}
