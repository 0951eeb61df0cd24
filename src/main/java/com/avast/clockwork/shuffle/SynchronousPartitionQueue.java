/*
 * Partitioned hand-off queue in which each partition gets its own SynchronousQueue, created on
 * first use. put blocks until a poll on that partition takes the element.
 */
package com.avast.clockwork.shuffle;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.SynchronousQueue;

public class SynchronousPartitionQueue<P, T> implements PartitionQueue<P, T> {

    private final Map<P, SynchronousQueue<T>> queues = Maps.newHashMap();

    @Override
    public void put(P partition, T data) throws Exception {
        SynchronousQueue<T> queue = getQueue(partition);

        queue.put(data);
    }

    @Override
    public T poll(P partition) throws Exception {
        SynchronousQueue<T> queue = getQueue(partition);

        // take blocks rather than returning null, so poll here never reports an empty partition.
        return queue.take();
    }

    @Override
    public void swallow(Object partition) throws Exception {

    }

    /**
     * Synchronized because the HashMap is not thread-safe; without it, two first calls for one
     * partition could create two queues and leave producer and consumer on different ones.
     */
    private synchronized SynchronousQueue<T> getQueue(P partition) {
        SynchronousQueue<T> queue = queues.get(partition);

        if(queue == null) {
            queue = new SynchronousQueue<>();

            queues.put(partition, queue);
        }

        return queue;
    }

    @Override
    public int size(P partition) {
        // A SynchronousQueue never holds elements, so zero is reported.
        return 0;
    }
}
