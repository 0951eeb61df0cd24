package com.avast.clockwork.shuffle;

/**
 * Producer-side view of a queue: callers can only put, never take.
 */
public interface WriteOnlyQueue<T> {

    /**
     * Puts data to this queue.
     */
    void put(T data) throws Exception;

}
