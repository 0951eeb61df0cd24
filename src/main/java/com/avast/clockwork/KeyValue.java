/*
 * Both fields are final, so the pair never changes after construction, though the objects it
 * refers to may.
 */
package com.avast.clockwork;

/**
 * Immutable key/value pair.
 */
public class KeyValue<K, V> {
    private final K key;
    private final V value;

    public KeyValue(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
