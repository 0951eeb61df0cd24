/*
 * A terminal partitioner that logs each pair at debug level and drops it. Close and both flushes
 * do nothing, and clone is a shallow copy through Object.clone.
 */
package com.avast.clockwork.util;

import com.avast.clockwork.Context;
import com.avast.clockwork.Partitioner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * End of an execution that only logs the pairs it is sent and drops them.
 */
public class DummyPartitioner<K, V> implements Partitioner<K, V> {

    private static Logger LOGGER = LoggerFactory.getLogger(DummyPartitioner.class);

    @Override
    public void send(K key, V value, Context context) throws Exception {
        LOGGER.debug("Dropping {} : {}", key, value);
    }

    @Override
    public void close() throws Exception {
    }

    @Override
    public void flush(K key) throws Exception {
    }

    @Override
    public void flush() throws Exception {
    }

    @SuppressWarnings("unchecked")
    @Override
    public Partitioner<K, V> clone() {
        try {
            // Subclasses in the tests keep their record in a final field, and the shallow copy
            // leaves every clone pointing at that same record.
            return (Partitioner<K, V>) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
