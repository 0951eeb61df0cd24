package com.avast.clockwork.util;

/**
 * skip returns a Skippable, so skips can be chained before iterating.
 */
public interface Skippable<T> extends Iterable<T> {

    /**
     * Starts by returning the next element after `numberToSkip` skipped elements.
     */
    Skippable<T> skip(int numberToSkip);
}
