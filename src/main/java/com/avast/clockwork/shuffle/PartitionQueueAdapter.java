/*
 * Binds a writable partitioned queue to one partition, so puts and polls target that partition.
 */
package com.avast.clockwork.shuffle;

public class PartitionQueueAdapter<T> extends PartitionReadOnlyQueueAdapter<T> implements Queue<T> {

    public <P> PartitionQueueAdapter(PartitionQueue<P, T> queue, P partition) {
        super(queue, partition);
    }

    /**
     * The cast holds because the constructor accepts only a PartitionQueue.
     */
    @Override
    public void put(T data) throws Exception {
        ((PartitionQueue)queue).put(partition, data);
    }
}
