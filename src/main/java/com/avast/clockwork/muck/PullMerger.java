/*
 * Merges a sorted stream of source records and values into a sorted base stream, one source entry
 * at a time. Each step emits the base entries that sort before the source, then either the source
 * alone or the source combined with an equal base entry. A PullMergerJob wraps the base as a
 * peeking iterator of KeyValuePair. Each KeyValuePair pairs the deserialized key and value with a
 * RecordOrValue stamped with the job's track. Sources must be fed in order, each record-bearing
 * entry before its value-only followers, since those reuse the job's context record and key; end
 * then drains the remaining base entries.
 */
package com.avast.clockwork.muck;

import com.avast.clockwork.proto.Mr.Record;
import com.avast.clockwork.proto.Mr.RecordOrValue;
import com.avast.clockwork.proto.Mr.Value;
import com.avast.clockwork.util.LinkedChain;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.google.protobuf.ByteString;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merger which assumes that
 * input values are sorted by record's key and by input value.
 * <p/>
 * When a source value and a base value are equal, <code>PullMerger</code> merges
 * their values by <code>valueMerger</code> and the record's key by <code>keyMerger</code>.
 */
public class PullMerger<K, V> implements Merger<RecordOrValue> {

    private static Logger LOGGER = LoggerFactory.getLogger(PullMerger.class);

    private final Comparator<K> keyComparator;

    private final Comparator<V> valueComparator;

    private final Function<K, ByteString> keySerializer;
    private final Function<V, ByteString> valueSerializer;

    private final Function<ByteString, K> keyDeserializer;
    private final Function<ByteString, V> valueDeserializer;

    private final ObjectMerger<K> keyMerger;
    private final ObjectMerger<V> valueMerger;

    /**
     * Caps the base entries one merge call emits before it stops early. The counter is checked
     * before it is incremented, so a call emits at most batchCapacity + 1 base entries; capacity 2
     * allows 3.
     */
    private final int batchCapacity;

    public PullMerger(Function<ByteString, K> keyDeserializer, Function<K, ByteString> keySerializer,
            Comparator<K> keyComparator, ObjectMerger<K> keyMerger,
            Function<ByteString, V> valueDeserializer, Function<V, ByteString> valueSerializer,
            Comparator<V> valueComparator, ObjectMerger<V> valueMerger,
            int batchCapacity) {

        this.keyComparator = keyComparator;
        this.valueComparator = valueComparator;
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
        this.keyDeserializer = keyDeserializer;
        this.valueDeserializer = valueDeserializer;
        this.keyMerger = keyMerger;
        this.valueMerger = valueMerger;
        this.batchCapacity = batchCapacity;
    }


    @Override
    public PullMergerJob newJob(Iterator<RecordOrValue> base, int trackNo) {
        // Each job keeps its own position in base and its own context, so separate tracks merge
        // independently.
        return new PullMergerJob(base, trackNo);
    }

    /**
     * Instance of this is neither thread-safe (only one thread must produce new records)
     * nor re-entrant (only one invocation of <code>merge</code> can be executing.
     */
    class PullMergerJob implements Merger.Job<RecordOrValue> {

        /**
         * Stamped on every entry this job emits, both source and base, replacing any track the
         * base entries carried.
         */
        final int trackNo;

        /**
         * Peeking lets merge look at the next base entry and leave it in place when it sorts after
         * the source.
         */
        private PeekingIterator<KeyValuePair> baseIterator;

        /**
         * Context record and context key are modified during merge
         * of values inside one record. They are set by <code>merge</code>
         * whenever the source carries a record.
         */
        private Record contextRecord;

        /**
         * Deserialized from contextRecord's key; after a key merge it holds the merged key, which
         * later value-only sources of the same record compare with.
         */
        private K contextKey;

        /**
         * If <code>true</code> then <code>contextKey</code> was merged by
         * <code>keyMerger</code> at least once.
         */
        private boolean contextKeyMerged;


        public PullMergerJob(Iterator<RecordOrValue> base, int trackNo) {
            baseIterator = Iterators.peekingIterator(new KeyValueIterator(base, trackNo));
            this.trackNo = trackNo;
        }

        @Override
        public MergeResult<RecordOrValue> merge(RecordOrValue source) throws Exception {
            // A value-only source keeps the context of the last record-bearing source, so the
            // first source a job sees must carry a record, or contextRecord is still null.
            if (source.hasRecord()) {
                contextRecord = source.getRecord();
                contextKey = keyDeserializer.apply(contextRecord.getKey());
                contextKeyMerged = false;
            }

            // Built from contextKey itself, so the reference check in KeyValuePair.merge holds for
            // this pair.
            KeyValuePair sourceKeyValue = source.hasValue()
                    ? new KeyValuePair(contextRecord, contextKey, source.getValue(), trackNo)
                    : new KeyValuePair(contextRecord, contextKey, trackNo);

            LinkedChain<RecordOrValue> merged = new LinkedChain<RecordOrValue>();

            boolean hasMore = false;
            int counter = 0;
            // Example with batchCapacity 1 and base keys a, b, c before source d: a is emitted at
            // counter 0, then b at counter 1 ends the call with hasMore set and d not emitted.
            while (true) {
                if (!baseIterator.hasNext()) {
                    merged.add(sourceKeyValue.toRecordOrValue());
                    break;
                }

                KeyValuePair baseKeyValue = baseIterator.peek();
                int comparison = baseKeyValue.compareTo(sourceKeyValue);

                // Base sorts first: emit and consume it, then stay in the loop for the next base
                // entry.
                if (comparison < 0) {
                    merged.add(baseKeyValue.toRecordOrValue());
                    baseIterator.next();
                    if (counter == batchCapacity) {
                        hasMore = true;
                        LOGGER.debug("Splitting batch");
                        break;
                    }
                } else if (comparison == 0) {
                    merged.add(sourceKeyValue.merge(baseKeyValue).toRecordOrValue());
                    baseIterator.next();
                    break;
                } else if (comparison > 0) {
                    merged.add(sourceKeyValue.toRecordOrValue());
                    break;
                }
                // Reached only from the base-first branch, since the other branches break.
                counter++;
            }

            return new MergeResultImpl<RecordOrValue>(merged, hasMore);
        }

        @Override
        public MergeResult<RecordOrValue> end() throws Exception {
            // Base entries left after the last source, emitted unchanged apart from this job's
            // track.
            LinkedChain<RecordOrValue> remainder = new LinkedChain<RecordOrValue>();
            while (baseIterator.hasNext()) {
                remainder.add(baseIterator.next().toRecordOrValue());
            }
            return new MergeResultImpl<RecordOrValue>(remainder, false);
        }

        @Override
        public void onError(Throwable t) throws Exception {

        }

        private class KeyValuePair implements Comparable<KeyValuePair> {

            private final K key;

            private final V value;

            private final RecordOrValue recordOrValue;


            private KeyValuePair(Record record, Value rawValue, int trackNo) {
                this(record, keyDeserializer.apply(record.getKey()), rawValue, trackNo);
            }

            private KeyValuePair(Record record, K key, Value rawValue, int trackNo) {
                this.key = key;
                this.value = valueDeserializer.apply(rawValue.getData());
                this.recordOrValue = RecordOrValue
                        .newBuilder()
                        .setRecord(record)
                        .setValue(rawValue)
                        .setTrack(trackNo)
                        .build();
            }

            private KeyValuePair(Record record, K key, int trackNo) {
                this.key = key;
                this.value = null;
                this.recordOrValue = RecordOrValue
                        .newBuilder()
                        .setRecord(record)
                        .setTrack(trackNo)
                        .build();
            }

            private KeyValuePair(Record record, int trackNo) {
                this.key = keyDeserializer.apply(record.getKey());
                this.value = null;
                this.recordOrValue = RecordOrValue
                        .newBuilder()
                        .setRecord(record)
                        .setTrack(trackNo)
                        .build();
            }


            @Override
            public int compareTo(KeyValuePair other) {
                // Orders by key, then by value; record-only entries carry a null value, so
                // valueComparator also receives nulls and decides where a record sorts against its
                // values.
                int keyComparison = keyComparator.compare(key, other.key);

                if (keyComparison == 0) {
                    return valueComparator.compare(value, other.value);
                } else {
                    return keyComparison;
                }
            }

            public RecordOrValue toRecordOrValue() {
                return recordOrValue;
            }

            public KeyValuePair merge(KeyValuePair otherKeyValue) {
                // This pair is the source and otherKeyValue the base, so valueMerger gets the
                // source value first.
                V mergedValue = valueMerger.merge(value, otherKeyValue.value);
                // Copies the source's raw value and replaces only its data. A record-only source
                // equals only a record-only base entry, and the two merge into a record-only entry.
                Value mergedRawValue = !recordOrValue.hasValue() ? null : Value
                        .newBuilder(recordOrValue.getValue())
                        .setData(valueSerializer.apply(mergedValue))
                        .build();

                // The key is merged only once per record; later sources of the same record were
                // built from the updated contextRecord and contextKey, so their own record and key
                // are reused as they are.
                if (contextKeyMerged) {
                    return mergedRawValue == null ? new KeyValuePair(recordOrValue.getRecord(), key, recordOrValue.getTrack())
                            : new KeyValuePair(recordOrValue.getRecord(), key, mergedRawValue, recordOrValue.getTrack());
                } else {
                    // Reference comparison: holds when this pair was built from the current
                    // contextKey, as the source pair in merge is.
                    Preconditions.checkArgument(contextKey == key, "Context key and this' key must be same");

                    // Updates the shared context, so the rest of the record's values are built
                    // with the merged key and a record whose key bytes are reserialized from it.
                    contextKey = keyMerger.merge(contextKey, otherKeyValue.key);
                    contextRecord = contextRecord
                            .toBuilder()
                            .setKey(keySerializer.apply(contextKey))
                            .build();
                    contextKeyMerged = true;
                    return mergedRawValue == null ? new KeyValuePair(contextRecord, contextKey, recordOrValue.getTrack())
                            : new KeyValuePair(contextRecord, contextKey, mergedRawValue, recordOrValue.getTrack());
                }
            }

        }

        /**
         * Converts each base RecordOrValue into a KeyValuePair, deserializing the key from the
         * entry's own record each time; a null source iterator behaves as empty.
         */
        private class KeyValueIterator implements Iterator<KeyValuePair> {

            final Iterator<RecordOrValue> recordOrValues;
            final int trackNo;

            private KeyValueIterator(Iterator<RecordOrValue> recordOrValues, int trackNo) {
                this.recordOrValues = recordOrValues;
                this.trackNo = trackNo;
            }

            @Override
            public boolean hasNext() {
                return recordOrValues != null && recordOrValues.hasNext();
            }

            @Override
            public KeyValuePair next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                RecordOrValue next = recordOrValues.next();
                return next.hasValue()
                        ? new KeyValuePair(next.getRecord(), next.getValue(), trackNo)
                        : new KeyValuePair(next.getRecord(), trackNo);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        }

    }

}
