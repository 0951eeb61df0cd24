/*
 * Extends the read-only partitioned queue with a put aimed at a named partition.
 */
package com.avast.clockwork.shuffle;

public interface PartitionQueue<P, T> extends PartitionReadOnlyQueue<P, T> {

    public void put(P partition, T data) throws Exception;
}
