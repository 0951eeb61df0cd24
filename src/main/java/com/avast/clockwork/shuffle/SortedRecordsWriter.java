/*
 * Writes one sorted batch with its metadata to a partition and returns the resulting response.
 */
package com.avast.clockwork.shuffle;

import com.avast.clockwork.proto.Mr;

import java.util.TreeMap;

public interface SortedRecordsWriter<K, V, P> {

    Mr.SortedRecordsResponse write(P partition, TreeMap<K, ? extends Iterable<V>> sortedRecords, Mr.BatchMetadata batchMetadata) throws Exception;
}
