/*
 * Declares a factory that supplies a new collection for holding values.
 */
package com.avast.clockwork.shuffle;

import java.util.Collection;

public interface ValueCollectionFactory<V> {

    Collection<V> createValueCollection();
}
