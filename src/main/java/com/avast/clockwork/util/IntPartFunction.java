/*
 * Partitions integer keys by remainder. Java's % keeps the dividend's sign, so abs turns key -7
 * with modulo 3 from -1 into partition 1.
 */
package com.avast.clockwork.util;

import com.avast.clockwork.PartitionFunction;

public class IntPartFunction<V> implements PartitionFunction<Integer, V, Integer> {
    /* (non-Javadoc)
     * @see com.avast.clockwork.PartitionFunction#getPartition(java.lang.Object, java.lang.Object, int)
     */
    @Override
    public Integer getPartition(Integer key, V value, int modulo) {
        return Math.abs(key % modulo);
    }
}
