package com.avast.clockwork;

/**
 * Maps a pair to a partition, given how many partitions exist.
 */
public interface PartitionFunction<K, V, P> {
    P getPartition(K key, V value, int partitionCount) throws Exception;
}
