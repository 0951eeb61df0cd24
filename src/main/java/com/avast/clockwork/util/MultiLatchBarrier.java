/*
 * Lets parties each register a one-shot latch and later release it by id. A waiter blocks until
 * every latch registered so far has been released, including latches added during the wait. A
 * read-write lock guards only the list, and latches are awaited outside it, so a waiter does not
 * block registration while it waits.
 */
package com.avast.clockwork.util;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MultiLatchBarrier {
    private final List<CountDownLatch> latches = new LinkedList<CountDownLatch>();
    private final ReentrantReadWriteLock latchesLock = new ReentrantReadWriteLock();

    public int addLatch() {
        latchesLock.writeLock().lock();
        try {
            latches.add(new CountDownLatch(1));
            // The id is the latch's index; the list only grows, so issued ids stay valid.
            return latches.size() - 1;
        } finally {
            latchesLock.writeLock().unlock();
        }
    }

    public void releaseLatch(int id) {
        latchesLock.readLock().lock();
        try {
            // Unknown ids are ignored. Releasing the same id twice has no further effect, because
            // each count starts at 1.
            if ((id < 0) || (id >= latches.size())) {
                return;
            }
            CountDownLatch latch = latches.get(id);
            latch.countDown();
        } finally {
            latchesLock.readLock().unlock();
        }

    }

    public void waitForCompletion() {
        for (int i = 0; ;) {
            latchesLock.readLock().lock();
            CountDownLatch latch = null;
            try {
                // The size is reread on each step, so latches added meanwhile are awaited too.
                // Waiting ends once the index catches up with the list.
                if (i >= latches.size()) {
                    return;
                }
                latch = latches.get(i++);
            } finally {
                latchesLock.readLock().unlock();
            }
            try {
                latch.await();
            } catch (InterruptedException e) { 
                // An interrupt ends the wait early and is kept in the thread's interrupt flag, so
                // the caller can tell that latches may remain unreleased.
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
