package com.avast.clockwork.muck;

/**
 * Trivial object merger returning the object from source stream.
 */
public class SourcePreferredMerger<T> implements ObjectMerger<T> {

    public final static SourcePreferredMerger INSTANCE = new SourcePreferredMerger();

    /**
     * Always keeps the source object; the base object is ignored.
     */
    @Override
    public T merge(T sourceObject, T baseObject) {
        return sourceObject;
    }
}
