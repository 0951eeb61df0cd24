package com.avast.clockwork;

/**
 * Sink for keyed pairs with flush and close, cloneable so each producer can get its own copy.
 */
public interface Partitioner<K, V> extends Cloneable {
    void send(K key, V value, Context context) throws Exception;

    void close() throws Exception;

    void flush(K key) throws Exception;

    void flush() throws Exception;

    Partitioner<K, V> clone();
}
