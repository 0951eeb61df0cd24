package com.avast.clockwork.util;

import com.avast.clockwork.proto.Mr.Record;
import com.avast.clockwork.proto.Mr.RecordOrValue;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Restores the @{link Record}s into a sequence of {@link RecordOrValue}s where the contained record is always valid. A Record
 * may be present only on the first RecordOrValue for a sequence of values with a common record. Operation on iterators of
 * RecordOrValue elements should use this function instead of @{link Mr.RecordOrValue#getRecord()}.
 */
public class RecordOrValueDeserializer implements Function<ByteBuffer, RecordOrValue> {
    // TODO: some states should be cleaned up, to prevent memory leaks

    private final AtomicLong keyCounter = new AtomicLong();
    /**
     * One state per track number, so elements of interleaved tracks never overwrite each other's
     * context record.
     */
    private final Map<Integer, TrackState>  trackStateMap = Maps.newHashMap();
    private Integer                 forcedTrackNo;

    /**
     * When set, every parsed element is re-tagged with this track, so all input shares one
     * context; null goes back to the track read from each element.
     */
    public RecordOrValueDeserializer forceTrack(Integer trackNo) {
        forcedTrackNo = trackNo;
        return this;
    }

    @Override
    public RecordOrValue apply(ByteBuffer input) {
        RecordOrValue recordOrValue;
        try {
            recordOrValue = RecordOrValue.parseFrom(ByteString.copyFrom(input));
        } catch (IOException e) {
            // Function.apply cannot throw checked exceptions, so parse failures surface as
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }

        if (forcedTrackNo != null) {
            recordOrValue = recordOrValue.toBuilder().setTrack(forcedTrackNo).build();
        }

        final int trackNo = recordOrValue.getTrack();

        TrackState trackState = trackStateMap.get(trackNo);
        if (trackState == null) {
            trackState = new TrackState();
            trackStateMap.put(trackNo, trackState);
        }

        return trackState.processRV(recordOrValue);
    }

    /**
     * Counts elements that started a new record, summed over all tracks.
     */
    public long getKeyCounter() {
        return keyCounter.get();
    }


    /**
     * Remembers the last record seen on one track and copies it into following values that carry
     * none.
     */
    private class TrackState {
        private Record contextRecord;

        RecordOrValue processRV(RecordOrValue recordOrValue) {
            RecordOrValue output;
            Record record = recordOrValue.getRecord();
            // The first element of a track must carry the record; otherwise the key check below
            // rejects it.
            if (contextRecord == null) {
                // first context record in this file
                this.contextRecord = record;
                Preconditions.checkArgument(this.contextRecord != null, "First record must not be null");
                keyCounter.incrementAndGet();
                output = recordOrValue;

            } else if (!recordOrValue.hasRecord()) {
                // RV is a Value with no reference to a record and thus we use the contextRecord loaded before
                output = recordOrValue.toBuilder().setRecord(contextRecord).build();

            } else {
                // RV contains a new Record, thus contextRecord changes - also used below
                this.contextRecord = record;
                keyCounter.incrementAndGet();
                output = recordOrValue;
            }

            // Every returned element must hold a record with a key, or IllegalArgumentException is
            // thrown.
            Preconditions.checkArgument(output.getRecord().hasKey());

            return output;
        }
    }
}
