/*
 * Read access to a queue split by partition, where each call names its partition.
 */
package com.avast.clockwork.shuffle;

public interface PartitionReadOnlyQueue<P, T> {

    public T poll(P partition) throws Exception;

    int size(P partition);

    void swallow(Object partition) throws Exception;
}
