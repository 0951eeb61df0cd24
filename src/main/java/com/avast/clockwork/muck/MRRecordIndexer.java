/*
 * Builds a sorted index from record keys to offsets for one muck. Each job keeps its own sorted
 * map, and `add` files an offset under the key that `keyExtractor` derives from the record's key.
 * `end` then hands the whole map, with the muck id, to the configured `Flusher`.
 */
package com.avast.clockwork.muck;

import com.avast.clockwork.proto.Mr;
import com.avast.clockwork.util.ByteStringComparator;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;

import java.util.TreeMap;

public class MRRecordIndexer implements Indexer<Mr.Record> {
    public interface Flusher {
        void flush(String muckId, TreeMap<ByteString, Long> index) throws Exception;
    }


    @ConfigProperty
    private Flusher flusher;
    @ConfigProperty
    private Function<ByteString, ByteString> keyExtractor;

    @Override
    public Job<Mr.Record> newJob(final String muckId) {
        return new Job<Mr.Record>() {
            // Ordered by `ByteStringComparator`. When two records yield the same extracted key,
            // `put` keeps only the offset added last.
            final TreeMap<ByteString, Long> index = Maps.newTreeMap(ByteStringComparator.INSTANCE);

            @Override
            public void add(Mr.Record data, long offset) {
                // `keyExtractor` and `flusher` are config-injected fields read at call time, so
                // both must be set before a job's `add` or `end` runs.
                final ByteString key = keyExtractor.apply(data.getKey());
                index.put(key, offset);
            }

            @Override
            public void end() throws Exception {
                flusher.flush(muckId, index);
            }
        };
    }
}
