package com.avast.clockwork.util;

import com.avast.clockwork.PartitionFunction;

import java.util.concurrent.atomic.AtomicInteger;

public class RoundRobinPartitionFunction<K,V> implements PartitionFunction<K,V,Integer> {

    private final AtomicInteger requestCounter = new AtomicInteger();

    @Override
    public Integer getPartition(K key, V value, int modulo) throws Exception {
        // The counter starts at 1, so with modulo 3 the partitions go 1, 2, 0, 1, ... floorMod
        // keeps the partition in 0..modulo-1 after the counter wraps to negative numbers.
        return Math.floorMod(requestCounter.incrementAndGet(), modulo);
    }
}
