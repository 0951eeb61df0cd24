/*
 * Fixes one partition of a partitioned queue and exposes it as a plain ReadOnlyQueue. poll,
 * swallow and size forward to the wrapped queue with that partition.
 */
package com.avast.clockwork.shuffle;

public class PartitionReadOnlyQueueAdapter<T> implements ReadOnlyQueue<T> {

    protected final PartitionReadOnlyQueue queue;

    protected final Object partition;

    /**
     * The partition is stored as Object, so callers of getPartition must cast it back.
     */
    public <P> PartitionReadOnlyQueueAdapter(PartitionReadOnlyQueue<P, T> queue, Object partition) {
        this.queue = queue;
        this.partition = partition;
    }

    public Object getPartition() {
        return partition;
    }

    @Override
    public T poll() throws Exception {
        return (T)queue.poll(partition);
    }

    @Override
    public void swallow() throws Exception {
        queue.swallow(partition);
    }

    @Override
    public int size() {
        return queue.size(partition);
    }

    @Override
    public String toString() {
        return "Queue for partition " + partition;
    }
}
