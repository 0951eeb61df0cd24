/*
 * Returns the partitioner's own clone result; a null image throws NullPointerException.
 */
package com.avast.clockwork.util;

import com.avast.clockwork.Partitioner;

public class PartitionerCloner {
    public static <K, V> Partitioner<K, V> clone(Partitioner<K, V> image) {
        return image.clone();
    }
}
