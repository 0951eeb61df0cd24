/*
 * Iterates a Queue without blocking, polling one element ahead and caching it until next hands it
 * out.
 */
package com.avast.clockwork.muck;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;

public class QueueNonBlockingIterator<T> implements Iterator<T> {

    private final Queue<T> outputQueue;

    private T head;

    public QueueNonBlockingIterator(Queue<T> outputQueue) {
        this.outputQueue = outputQueue;
    }

    @Override
    public boolean hasNext() {
        // A cached head means an earlier hasNext already polled it, and polling again would lose
        // that element.
        if(head != null)
            return true;

        // An empty queue gives null here, so false only means empty for now; a later call can
        // return true once new elements arrive.
        head = outputQueue.poll();

        return head != null;
    }

    @Override
    public T next() {
        if(!hasNext())
            throw new NoSuchElementException();

        try {
            return head;
        } finally {
            // Cleared after the return value is taken, so the next hasNext polls again.
            head = null;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
