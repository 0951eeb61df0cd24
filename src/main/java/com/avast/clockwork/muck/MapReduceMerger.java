/*
 * Wraps another `Merger` and sends every merged record/value pair it produces to a `LoadBalancer`
 * as well. Each job forwards `merge` and `end` to the delegate's job, returns the delegate's
 * result unchanged and walks its data. Consecutive records whose keys compare equal form one
 * group; when the key changes, the previous group's record is flushed on the balancer. The
 * balancer is closed when the job ends or fails.
 */
package com.avast.clockwork.muck;

import com.avast.clockwork.Execution;
import com.avast.clockwork.LoadBalancer;
import com.avast.clockwork.PartitionFunction;
import com.avast.clockwork.proto.Mr;

import java.util.Comparator;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapReduceMerger implements Merger<Mr.RecordOrValue> {
    private static Logger LOGGER = LoggerFactory.getLogger(MapReduceMerger.class);

    /**
     * Does the actual merging; this class only observes what the delegate emits.
     */
    private final Merger<Mr.RecordOrValue> delegate;
    private final int concurrency;
    private final int maxBalancerQueueCapacity;
    private final Execution.Builder executionBuilder;
    private final PartitionFunction<Mr.Record, Mr.Value, Integer> loadBalancerPartitionFunction;
    /**
     * Decides group boundaries: two records belong to the same group when `compare` returns 0.
     */
    private final Comparator<Mr.Record> keyComparator;
    private final String jobName;

    public MapReduceMerger(String jobName, Merger<Mr.RecordOrValue> delegate, int concurrency,
                           int maxBalancerQueueCapacity, Execution.Builder executionBuilder,
                           PartitionFunction<Mr.Record, Mr.Value, Integer> loadBalancerPartitionFunction,
                           Comparator<Mr.Record> keyComparator) {
        this.delegate = delegate;
        this.concurrency = concurrency;
        this.executionBuilder = executionBuilder;
        this.loadBalancerPartitionFunction = loadBalancerPartitionFunction;
        this.jobName = jobName;
        this.maxBalancerQueueCapacity = maxBalancerQueueCapacity;
        this.keyComparator = keyComparator;
    }

    @Override
    public Job<Mr.RecordOrValue> newJob(Iterator<Mr.RecordOrValue> base, int trackNo) {
        // Each call builds a new delegate job and, through the job's constructor, a new balancer.
        return new MapReduceMergerJob(this.delegate.newJob(base, trackNo));
    }

    class MapReduceMergerJob implements Job<Mr.RecordOrValue> {
        private final Job<Mr.RecordOrValue> delegateJob;
        private final LoadBalancer<Mr.Record, Mr.Value> balancer;
        /**
         * Last record that started a group. It survives across `merge` calls, so a run of equal
         * keys split over several results stays one group.
         */
        private Mr.Record contextRecord = null;

        MapReduceMergerJob(Job<Mr.RecordOrValue> delegateJob) {
            this.delegateJob = delegateJob;
            // Built per job from the shared settings, so jobs never share a balancer.
            balancer = new LoadBalancer<Mr.Record, Mr.Value>(jobName, concurrency,
                    maxBalancerQueueCapacity, executionBuilder, loadBalancerPartitionFunction).clone();
        }

        @Override
        public MergeResult<Mr.RecordOrValue> merge(Mr.RecordOrValue base) throws Exception {
            MergeResult<Mr.RecordOrValue> merged = delegateJob.merge(base);

            sendToPartitioner(merged.getData().iterator());
            return merged;
        }

        @Override
        public MergeResult<Mr.RecordOrValue> end() throws Exception {
            // The balancer is closed in `finally`, so it is released even when the delegate's
            // `end` or `sendToPartitioner` throws.
            try {
                MergeResult<Mr.RecordOrValue> rest = delegateJob.end();
                sendToPartitioner(rest.getData().iterator());
                return rest;
            } finally {
                balancer.close();
            }

        }

        @Override
        public void onError(Throwable t) throws Exception {
            try {
                delegateJob.onError(t);
            } finally {
                balancer.close();
            }
        }

        private void sendToPartitioner(Iterator<Mr.RecordOrValue> merged) throws Exception {
            while (merged.hasNext()) {
                Mr.RecordOrValue recordAndValue = merged.next();
                final Mr.Record record = recordAndValue.getRecord();
                // Example with keys A, A, B: the first A sets the context. The second A compares
                // equal and is only sent. B differs, so A is flushed, B becomes the context, and
                // then B is sent.
                if (contextRecord == null || 0 != keyComparator.compare(contextRecord, record)) {
                    if (contextRecord != null) {
                        balancer.flush(contextRecord);
                    }
                    contextRecord = record;
                }
                balancer.send(record, recordAndValue.getValue(), null);
            }

        }
    }

}
