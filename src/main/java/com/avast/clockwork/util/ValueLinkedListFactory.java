/*
 * Supplies a new empty LinkedList on every request; INSTANCE is a shared raw-typed factory used
 * for any value type.
 */
package com.avast.clockwork.util;

import com.avast.clockwork.shuffle.ValueCollectionFactory;
import com.google.common.collect.Lists;

import java.util.Collection;

public class ValueLinkedListFactory<V> implements ValueCollectionFactory<V> {

    public static final ValueLinkedListFactory INSTANCE = new ValueLinkedListFactory();

    @Override
    public Collection<V> createValueCollection() {
        return Lists.newLinkedList();
    }
}
