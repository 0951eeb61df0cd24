/*
 * Config-injected `MuckerDriver` that supports only building pipeline queues. Both factory methods
 * create a `PipelineQueuesImpl` over the same mucker, persistence and capacity. `step`, `run` and
 * `newQueueDriver` throw `UnsupportedOperationException`.
 */
package com.avast.clockwork.muck;

import com.avast.clockwork.shuffle.ReadOnlyQueue;
import com.avast.syringe.config.ConfigProperty;

import java.util.Iterator;
import java.util.List;

public class MuckerDriverWrapper<T> implements MuckerDriver<T> {
    @ConfigProperty
    private Mucker mucker;
    @ConfigProperty
    private List<QueueDesc<T>> defaultQueueDescs;
    @ConfigProperty
    private HayStackPersistence<T> hayStackPersistence;

    @ConfigProperty(optional = true)
    private int pipelineQueueCapacity = 1000;

    @Override
    public long step() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public PipelineQueues<T> newPipelineQueues() throws Exception {
        // Uses the configured `defaultQueueDescs`; the overload below takes the descriptors from
        // the caller instead.
        return new PipelineQueuesImpl<T>(defaultQueueDescs, mucker, hayStackPersistence, pipelineQueueCapacity);
    }

    @Override
    public PipelineQueues<T> newPipelineQueues(List<QueueDesc<T>> queueDescs) throws Exception {
        return new PipelineQueuesImpl<T>(queueDescs, mucker, hayStackPersistence, pipelineQueueCapacity);
    }

    @Override
    public MuckerDriver<T> newQueueDriver(List<ReadOnlyQueue<Iterator<T>>> newInputQueues) {
        throw new UnsupportedOperationException();

    }

    @Override
    public void run() {
        throw new UnsupportedOperationException();

    }
}
