/*
 * A runnable driver that steps a muck, builds pipeline queues from default or given queue
 * descriptors, and derives drivers for new input queues.
 */
package com.avast.clockwork.muck;

import com.avast.clockwork.shuffle.ReadOnlyQueue;

import java.util.Iterator;
import java.util.List;

public interface MuckerDriver<T> extends Runnable {

    public long step() throws Exception;

    public PipelineQueues<T> newPipelineQueues() throws Exception;

    public PipelineQueues<T> newPipelineQueues(List<QueueDesc<T>> queueDescs) throws Exception;

    public MuckerDriver<T> newQueueDriver(List<ReadOnlyQueue<Iterator<T>>> newInputQueues);
}
