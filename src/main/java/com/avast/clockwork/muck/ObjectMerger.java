/*
 * Combines two values of one type into a single value.
 */
package com.avast.clockwork.muck;

public interface ObjectMerger<T> {

    public T merge(T left, T right);
}
