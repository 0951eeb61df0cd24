/*
 * Wraps another writer and lets only one write run at a time, holding the write lock of a
 * read-write lock for the whole delegated call.
 */
package com.avast.clockwork.shuffle;

import com.avast.clockwork.proto.Mr;
import com.avast.syringe.config.ConfigProperty;

import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SynchronizedSortedRecordsWriter<K, V, P> implements SortedRecordsWriter<K, V, P> {

    /**
     * Must be set before write is called; the lock is released in finally even when the delegate
     * throws.
     */
    @ConfigProperty(delegate = true)
    SortedRecordsWriter<K, V, P> wrapped;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    @Override
    public Mr.SortedRecordsResponse write(P partition, TreeMap<K, ? extends Iterable<V>> sortedRecords, Mr.BatchMetadata batchMetadata) throws Exception {
        lock.writeLock().lock();
        try {
            return wrapped.write(partition, sortedRecords, batchMetadata);
        } finally {
            lock.writeLock().unlock();
        }
    }
}
