/*
 * Runs one merge stream on its own thread. submit and end enqueue work, and run feeds each element
 * to the merger job, serializing every merged result into byte blocks that go to the sink one at a
 * time. An ack function passed to end marks the end of input: the merger job's end output is
 * flushed, the thread stops, and it calls the ack with itself. Exceptions are logged rather than
 * thrown, and an ack that was already received is still called.
 */
package com.avast.clockwork.muck;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Track<T> extends Thread {

    private static Logger LOGGER = LoggerFactory.getLogger(Track.class);

    private final Merger.Job<T> mergerJob;

    private final Function<T, Iterator<ByteBuffer>> serializer;

    private final Mucker.Sink sink;

    /**
     * With capacity 0 a hand-off queue: submit and end block until this thread takes the element;
     * otherwise up to inputQueueCapacity elements wait in it.
     */
    private final BlockingQueue<Object> inputQueue;

    public Track(Function<T, Iterator<ByteBuffer>> serializer,
                 Merger.Job<T> mergerJob, Mucker.Sink sink, String name, int inputQueueCapacity) {
        super(name);

        this.serializer = serializer;
        this.mergerJob = mergerJob;
        this.sink = sink;
        this.inputQueue = inputQueueCapacity == 0 ? new SynchronousQueue<>() : new ArrayBlockingQueue<>(inputQueueCapacity);
    }

    /**
     * Must be the last call: the thread returns right after processing this marker and reads
     * nothing queued behind it. Blocks while the queue is full, or with capacity 0 until the
     * thread takes the marker.
     */
    public void end(Function<Track<T>, Void> ack) throws Exception {
        inputQueue.put(ack);
    }

    public void submit(T source) throws Exception {
        inputQueue.put(source);
    }

    @Override
    public void run() {
        try {
            processInputQueue();
        } catch (Exception e) {
            LOGGER.error("Error in track", e);
        }
    }

    private void processInputQueue() throws Exception {

        Function<Track<T>, Void> ack = null;

        try {
            while(true) {
                // Blocks until work arrives; a Function element is the end marker, and any other
                // element is a source item.
                Object elem = inputQueue.take();

                Merger.MergeResult res;

                // The merger can return its output in chunks, so the same call (merge of this
                // element, or end) is repeated until hasMore reports nothing left.
                while (true) {

                    if (elem instanceof Function) {
                        ack = (Function<Track<T>, Void>) elem;
                        res = mergerJob.end();
                    } else {
                        res = mergerJob.merge((T) elem);
                    }

                    Iterable<T> merged = res.getData();

                    for (T m : merged) {
                        Iterator<ByteBuffer> newBlocks = serializer.apply(m);

                        while (newBlocks.hasNext()) {
                            ByteBuffer newBlock = newBlocks.next();

                            // Each block goes to the sink wrapped in its own single-element
                            // iterator.
                            sink.put(Iterators.singletonIterator(newBlock));
                        }
                    }

                    if(!res.hasMore())
                        break;
                }

                if(ack != null) {
                    return;
                }
            }
        } finally {
            // Only a received end marker is acknowledged; a failure before the marker arrives
            // calls no ack.
            if(ack != null) {
                ack.apply(this);
            }
        }
    }
}
