package com.avast.clockwork.muck;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;

/**
 * Iterator that blocks until element is available in queue
 * or given stop word occurs. In the first case return element
 * and proceed, in the second case the iteration ends.
 */
public class QueueBlockingIterator<T> implements Iterator<T> {

    private final BlockingQueue outputQueue;

    private final Object stopWord;

    private Object head;

    public QueueBlockingIterator(BlockingQueue outputQueue, Object stopWord) {
        this.outputQueue = outputQueue;
        this.stopWord = stopWord;
    }

    @Override
    public boolean hasNext() {
        // head holds an element already taken but not returned; null means nothing has been taken
        // yet.
        if (head != null) {
            // Once the stop word is taken it stays in head, so later calls return false without
            // blocking.
            return head != stopWord;
        }

        try {
            head = outputQueue.take();
        } catch (InterruptedException e) {
            // Interruption is rethrown as an unchecked exception.
            throw new IllegalStateException(e);
        }

        return !(head == stopWord);
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        try {
            return (T) head;
        } finally {
            head = null;
        }

    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
