/*
 * Exposes per-track read-only queues, and a start call that returns a `Future<Long>`.
 */
package com.avast.clockwork.muck;

import com.avast.clockwork.shuffle.ReadOnlyQueue;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

public interface PipelineQueues<T> {
    public List<ReadOnlyQueue<Iterator<T>>> getQueues();

    public Future<Long> start() throws Exception;
}
