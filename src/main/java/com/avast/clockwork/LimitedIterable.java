package com.avast.clockwork;

import de.matthiasmann.continuations.SuspendExecution;

import java.util.NoSuchElementException;

/**
 * Passes through the wrapped iterator's elements but stops after loopLimit of them. A limit of 0
 * or less yields nothing.
 */
public class LimitedIterable<T> implements SuspendableIterator<T> {

    private final SuspendableIterator<T> wrapped;
    private long loopLimit;
    private long counter;

    public LimitedIterable(SuspendableIterator<T> wrapped, long loopLimit) {
        this.wrapped = wrapped;
        this.loopLimit = loopLimit;
    }

    public boolean hasNext() throws SuspendExecution {
        // The limit is checked first, so the wrapped iterator's hasNext is not called once the
        // limit is reached.
        return counter < loopLimit && wrapped.hasNext();
    }

    public T next() throws SuspendExecution {
        if (!hasNext())
            throw new NoSuchElementException();

        counter++;
        return wrapped.next();
    }
}
