/*
 * A queue that can be both polled and written.
 */
package com.avast.clockwork.shuffle;

public interface Queue<T> extends ReadOnlyQueue<T>, WriteOnlyQueue<T> {
}
