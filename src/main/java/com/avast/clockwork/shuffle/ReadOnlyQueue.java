/*
 * A single queue supporting poll, size and swallow.
 */
package com.avast.clockwork.shuffle;

public interface ReadOnlyQueue<T> {

    T poll() throws Exception;

    int size();

    void swallow() throws Exception;
}
