/*
 * Creates a new TreeSet on each call, ordered by the given comparator.
 */
package com.avast.clockwork.shuffle;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Comparator;

public class TreeSetFactory<V> implements ValueCollectionFactory<V> {

    private final Comparator<V> comparator;

    public TreeSetFactory(Comparator<V> comparator) {
        this.comparator = comparator;
    }

    @Override
    public Collection<V> createValueCollection() {
        // Values the comparator treats as equal collapse into one entry, so duplicates are
        // dropped.
        return Sets.newTreeSet(comparator);
    }
}
