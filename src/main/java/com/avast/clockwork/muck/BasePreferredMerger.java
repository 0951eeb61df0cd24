package com.avast.clockwork.muck;

/**
* <p>Merger that uses base object value as a winning value</p>
*/
public class BasePreferredMerger<T> implements ObjectMerger<T> {

    /**
     * Shared raw instance; the merger keeps no state.
     */
    public static final BasePreferredMerger INSTANCE= new BasePreferredMerger();

    /**
     * Always returns the base object and ignores the source, even when the base is null.
     */
    @Override
    public T merge(T sourceObject, T baseObject) {
        return baseObject;

    }
}
