/*
 * Accepts a record only when its key, deserialized and run through the configured partition
 * function with the configured modulo, lands in the expected partition.
 */
package com.avast.clockwork.muck;

import com.avast.clockwork.PartitionFunction;
import com.avast.clockwork.proto.Mr;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.base.Function;
import com.google.protobuf.ByteString;

import java.util.concurrent.atomic.AtomicInteger;

@ConfigBean("TrackFilter")
public class TrackFilterImpl<K> implements TrackFilter<Mr.RecordOrValue> {

    @ConfigProperty
    private PartitionFunction<K, ?, Integer> partitionFunction;

    @ConfigProperty
    private Function<ByteString, K> keyDeserializer;

    @ConfigProperty
    private int modulo;

    @ConfigProperty
    private int expectedPartition;

    @Override
    public boolean accept(int track, Mr.RecordOrValue block) {
        return accept(track, block, null);
    }

    public int getModulo() {
        return modulo;
    }

    public int getExpectedPartition() {
        return expectedPartition;
    }

    /**
     * Can also report the computed partition through partitionHolder, so a caller learns where a
     * rejected record belongs; passing null skips this. Example: with modulo 4 and
     * expectedPartition 2, a key the function maps to 3 sets the holder to 3 and returns false.
     */
    public boolean accept(int track, Mr.RecordOrValue block, AtomicInteger partitionHolder) {
        try {
            K key = keyDeserializer.apply(block.getRecord().getKey());

            // The value argument is passed as null, so the key alone decides the partition.
            Integer partition = partitionFunction.getPartition(key, null, modulo);

            if(partitionHolder != null)
                partitionHolder.set(partition);

            return expectedPartition == partition;
        } catch (Exception e) {
            // Checked exceptions from deserialization or partitioning are rethrown unchecked,
            // because the TrackFilter method declares none.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "TrackFilter(p=" + expectedPartition + ")";
    }
}
