/*
 * Defines incremental merging. A `Merger` creates a `Job` per base iterator and track number; the
 * job is fed inputs with `merge`, finished with `end`, and each call returns an output chunk plus
 * a flag asking to be called again. `Utils.mergeTables` drives a job over a whole source in that
 * order.
 */
package com.avast.clockwork.muck;

import com.avast.clockwork.util.LinkedChain;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Merger<T> {

    public interface MergeResult<T> {
        public LinkedChain<T> getData();

        public boolean hasMore();
    }

    public interface Job<T> {
        public MergeResult<T> merge(T base) throws Exception;

        public MergeResult<T> end() throws Exception;

        public void onError(Throwable t) throws Exception;
    }

    public Job<T> newJob(Iterator<T> base, int trackNo);

    static class Utils {
        private static final Logger LOGGER = LoggerFactory.getLogger(Utils.class);

        public static <T> LinkedChain<T> mergeTables(Job<T> mergeJob, Iterator<T> sourceTable) throws Exception {
            final long ts = System.currentTimeMillis();
            LinkedChain<T> merged = new LinkedChain<>();
            int cnt = 0;

            while (sourceTable.hasNext()) {
                final T source = sourceTable.next();
                MergeResult<T> res;
                // While `hasMore` is true, `merge` is called again with the same source element,
                // so a job can emit one input's output in several chunks.
                do {
                    res = mergeJob.merge(source);
                    merged.append(res.getData());
                } while (res.hasMore());

                ++cnt;
            }

            MergeResult<T> res;
            // `end` is repeated the same way until the job reports nothing more; all chunks land
            // in one chain in call order.
            do {
                res = mergeJob.end();
                merged.append(res.getData());
            } while (res.hasMore());

            LOGGER.debug("Merged {} source records in {} ms", cnt, System.currentTimeMillis() - ts);
            return merged;
        }
    }
}
