/*
 * Base for partitioners that compute a partition value of type P for each pair from the partition
 * function and the fixed modulo, then hand the write to the subclass. Both flushes do nothing.
 * clone is the shallow copy from Object.clone, so every clone shares the same partition function.
 */
package com.avast.clockwork;

/**
 * Partitioner that picks each pair's partition with the partition function and hands the pair to
 * writeToPartition; flushing does nothing.
 */
public abstract class AbstractPartitioner<K, V, P> implements Partitioner<K, V> {

    private final PartitionFunction<K, V, P> partitionFunction;
    private final int modulo;

    public AbstractPartitioner(PartitionFunction<K, V, P> partitionFunction, int modulo) {
        this.partitionFunction = partitionFunction;
        this.modulo = modulo;
    }

    @Override
    public void send(K key, V value, Context context) throws Exception {
        // The same modulo from the constructor goes with every call, so it cannot change between
        // pairs.
        writeToPartition(partitionFunction.getPartition(key, value, modulo), key, value, context);
    }

    protected abstract void writeToPartition(P partition, K key, V value, Context context) throws Exception;

    @Override
    public void flush(K key) throws Exception {
    }

    @Override
    public void flush() throws Exception {
    }

    @SuppressWarnings("unchecked")
    @Override
    public Partitioner<K, V> clone() {
        try {
            return (Partitioner<K, V>) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
