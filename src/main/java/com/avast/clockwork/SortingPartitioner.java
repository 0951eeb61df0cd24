package com.avast.clockwork;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Buffers every sent pair in a sorted map and forwards the pairs in key order to send_, but only
 * when close is called. It then runs the close_ hook. Flushing does nothing. Keys use natural
 * order unless a comparator is given.
 */
public abstract class SortingPartitioner<K, V> implements Partitioner<K, V> {

    private final TreeMap<K, V> sortedMap;

    public SortingPartitioner() {
        this(null);
    }

    public SortingPartitioner(Comparator<? super K> comparator) {
        this.sortedMap = comparator == null ? new TreeMap<K, V>() : new TreeMap<K, V>(comparator);
    }

    @Override
    public void send(K key, V value, Context context) throws Exception {
        // A key equal, under the ordering, to one already held is rejected, so no buffered value
        // is overwritten.
        if (sortedMap.containsKey(key))
            throw new IllegalStateException("Key " + key + " is already in the map");
        sortedMap.put(key, value);
    }

    @Override
    final public void close() throws Exception {
        for (Map.Entry<K, V> kvEntry : sortedMap.entrySet())
            send_(kvEntry.getKey(), kvEntry.getValue());
        // Cleared after forwarding, so a second close forwards nothing.
        sortedMap.clear();
        close_();
    }

    @Override
    public void flush(K key) throws Exception {
    }

    @Override
    public void flush() throws Exception {
    }

    protected abstract void send_(K key, V value) throws Exception;

    protected void close_() throws Exception {

    }

    @SuppressWarnings("unchecked")
    @Override
    public Partitioner<K, V> clone() {
        try {
            // The shallow copy shares one map with the original, so pairs sent through either
            // object end up in the same buffer.
            return (Partitioner<K, V>) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
