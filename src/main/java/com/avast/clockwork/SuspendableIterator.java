package com.avast.clockwork;

import de.matthiasmann.continuations.SuspendExecution;

/**
 * Iterator whose calls may suspend a continuation by throwing SuspendExecution.
 */
public interface SuspendableIterator<T> {
    boolean hasNext() throws SuspendExecution;
    T next() throws SuspendExecution;
}
