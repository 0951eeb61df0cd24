/*
 * Feeds records from a mucker into per-track queues for consumers on other threads. Each queue
 * descriptor gets its own transformer, which owns a synchronous pipeline queue, a deserializer and
 * a tracker. `start` launches a dispatcher thread that starts one reader thread per transformer;
 * each thread opens its own mucker reader and pushes the records of its track into its queue,
 * ending with EOF. Because each put waits for a taker, every queue's iterator must be drained
 * concurrently or its reader thread blocks. The dispatcher completes the returned future once all
 * reader threads have finished.
 */
package com.avast.clockwork.muck;

import com.avast.clockwork.proto.Mr;
import com.avast.clockwork.shuffle.ReadOnlyQueue;
import com.avast.clockwork.shuffle.WriteOnlyQueue;
import com.avast.jmx.JMXProperty;
import com.avast.jmx.MyDynamicBean;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.Uninterruptibles;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineQueuesImpl<T> implements PipelineQueues<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PipelineQueuesImpl.class);

    /**
     * Makes `AbstractFuture`'s protected `set`/`setException` callable from the worker threads;
     * only the first completion takes effect.
     */
    public static class FutureForStart extends AbstractFuture<Long> {
        public void setMuckedBytes(long muckedBytes) {
            set(muckedBytes);
        }

        public void setError(Throwable error) {
            setException(error);
        }
    }

    /**
     * One transformer per descriptor, in descriptor order; `getQueues` returns the queues in the
     * same order.
     */
    private final List<InterMuckerPipelineTransformer<T>> pipelineTransformers = Lists.newArrayList();
    private final Mucker mucker;

    public PipelineQueuesImpl(List<QueueDesc<T>> queueDescs, Mucker mucker, HayStackPersistence<T> hayStackPersistence, int queueCapacity) {
        this.mucker = mucker;
        for (final QueueDesc<T> queueDesc: queueDescs) {
            // The mucker's `toString()` serves as the id shown through JMX.
            pipelineTransformers.add(new InterMuckerPipelineTransformer<T>(queueDesc.getTrack(),
                    queueDesc.getTrackFilter(),
                    hayStackPersistence,
                    queueCapacity,
                    mucker.toString()));
        }
    }

    @Override
    public List<ReadOnlyQueue<Iterator<T>>> getQueues() {
        // A fresh list each call, but of the same queue objects, so a second call does not yield
        // fresh iterators.
        final List<ReadOnlyQueue<Iterator<T>>> queues = Lists.newArrayList();

        for (final InterMuckerPipelineTransformer<T> pipelineTransformer: pipelineTransformers) {
            queues.add(pipelineTransformer.pipelineQueue);
        }
        return queues;
    }

    @Override
    public Future<Long> start() throws Exception {
        final FutureForStart futureForStart = new FutureForStart();

        // Dispatching runs off the caller's thread, so `start` returns the future immediately.
        new Thread("HaystackInputQueuesDispatcher") {
            @Override
            public void run() {
                try {
                    // One count per transformer. With no descriptors, `await` returns at once and
                    // the future completes with 0.
                    final CountDownLatch latch = new CountDownLatch(pipelineTransformers.size());
                    try {
                        for (final InterMuckerPipelineTransformer<T> pipelineTransformer: pipelineTransformers) {
                            final String threadName = "HaystackInputQueue-" + pipelineTransformer.trackNo + " filter:" + pipelineTransformer.trackFilter;
                            new Thread(threadName) {
                                @Override
                                public void run() {
                                    try {
                                        MuckerReader muckerReader = mucker.newReader();
                                        // The transformer is the read consumer; records reach its
                                        // queue from inside `read`, on this thread.
                                        muckerReader.read(pipelineTransformer);
                                    }
                                    catch (Exception e) {
                                        // A reader failure completes the future with the error and
                                        // ends the consumer's iteration with it, since no EOF comes.
                                        LOGGER.error("Error in haystack pipeline queues", e);
                                        futureForStart.setError(e);
                                        // Like every put into the synchronous queue, this blocks
                                        // until the consumer takes the element.
                                        Uninterruptibles.putUninterruptibly(pipelineTransformer.pipelineQueue.intern, e);
                                    }
                                    finally {
                                        latch.countDown();
                                    }
                                }
                            }.start();
                        }
                    }
                    finally {
                        // Waiting in `finally` means the future completes only after every started
                        // reader thread has ended, even if starting a thread threw.
                        latch.await();
                        // The result is always 0, whatever was read; after a reader failure the
                        // future already holds the error.
                        futureForStart.setMuckedBytes(0);
                    }
                }
                catch (InterruptedException e) {
                    // An interrupt here ends the dispatcher after logging, and the future is not
                    // completed on this path.
                    LOGGER.error("Error in haystack input queues dispatcher", e);
                }
            }
        }.start();
        return futureForStart;
    }

    /**
     * Reads blocks from the mucker, deserializes them and puts the records of its own track
     * (accepted by the optional track filter) into its pipeline queue. A null block marks EOF.
     */
    private static class InterMuckerPipelineTransformer<T> implements Function<ByteBuffer, Boolean> {
        /**
         * Created per transformer from the persistence; `tracker` maps a record to its track
         * number.
         */
        private final Function<ByteBuffer, T> deserializer;
        private final Function<T, Integer> tracker;
        private final PipelineQueue<T> pipelineQueue;

        @JMXProperty
        private final int trackNo;
        private final TrackFilter<T> trackFilter;
        /**
         * Counted before the exception is thrown; it is not exposed through JMX.
         */
        private int invalidRecordsCounter;
        @JMXProperty
        private final Map<Integer, AtomicInteger> capturedPartitions = new HashMap<>();
        @JMXProperty
        private final Map<Integer, AtomicInteger> nonCapturedPartitions = new HashMap<>();
        @JMXProperty
        private final String muckerId;
        @JMXProperty
        private final AtomicInteger matchedTrackCounter = new AtomicInteger();
        @JMXProperty
        private final AtomicInteger nonMatchedTrackCounter = new AtomicInteger();

        private InterMuckerPipelineTransformer(int trackNo, TrackFilter<T> trackFilter, HayStackPersistence<T> hayStackPersistence, int queueCapacity, String id) {
            pipelineQueue = new PipelineQueue<T>(queueCapacity);
            deserializer = hayStackPersistence.newDeserializer();
            tracker = hayStackPersistence.newTracker();
            this.trackNo = trackNo;
            this.trackFilter = trackFilter;
            this.muckerId = id;

            // Without a filter, the counter maps stay empty and no JMX bean is registered.
            if (trackFilter != null) {
                for (int i = 0; i < ((TrackFilterImpl) trackFilter).getModulo(); i++) {
                    capturedPartitions.put(i, new AtomicInteger());
                    nonCapturedPartitions.put(i, new AtomicInteger());
                }

                // The bean name is the package, the simple class name and the expected partition
                // appended directly, e.g. partition 3 gives
                // `...:type=InterMuckerPipelineTransformer3`.
                final String jmxName = this.getClass().getPackage().getName() + ":type=" + this.getClass().getSimpleName() + ((TrackFilterImpl) trackFilter).getExpectedPartition();
                MyDynamicBean.exposeAndRegisterSilently(jmxName, this);
            }
        }

        @Override
        public Boolean apply(@Nullable ByteBuffer block) {
            if (block != null) {
                T source;
                try {
                    // A deserialization failure makes `apply` throw, which ends this read for the
                    // transformer.
                    source = deserializer.apply(block);
                }
                catch (Exception e) {
                    ++invalidRecordsCounter;
                    LOGGER.error("Invalid record encountered", e);
                    throw new RuntimeException("Number of invalid records exceeded limit " + 1);
                }
                // A null result from the deserializer is dropped without touching any counter.
                if (source != null) {
                    final int sourceTrackNo = tracker.apply(source);
                    // Stays 0 unless `accept` writes a partition into it.
                    final AtomicInteger partitionHolder = new AtomicInteger();
                    if (sourceTrackNo == trackNo) {
                        matchedTrackCounter.incrementAndGet();
                    } else {
                        nonMatchedTrackCounter.incrementAndGet();
                    }

                    final AtomicInteger counter;
                    // `accept` is consulted only for records of this track. A record of another
                    // track, with a filter of modulo 4, is counted under non-captured partition 0.
                    if (sourceTrackNo == trackNo && ( trackFilter == null
                            || ((TrackFilterImpl)trackFilter).accept(trackNo, (Mr.RecordOrValue) source, partitionHolder))) {

                        try {
                            // Blocks until the consumer's iterator takes the record, giving
                            // back-pressure to the reader.
                            pipelineQueue.put(source);
                        } catch (Exception e) {
                            throw new RuntimeException("Cannot put source block to pipeline queue", e);
                        }

                        counter = capturedPartitions.get(partitionHolder.get());
                    } else {
                        counter = nonCapturedPartitions.get(partitionHolder.get());
                    }

                    // Null when no filter is set (empty maps) or the partition lies outside 0 to
                    // modulo−1; then nothing is counted.
                    if (counter != null) {
                        counter.incrementAndGet();
                    }
                }
            }
            else {
                try {

                    // The null block becomes the EOF marker. A failed put is only logged, not
                    // thrown.
                    pipelineQueue.put(null);
                }
                catch (Exception e) {
                    LOGGER.error("Unable to stop pipeline queue " + trackNo, e);
                }
            }

            // Returns true on every path that does not throw.
            return true;
        }
    }

    /**
     * Hand-off queue between a producer and a single consumer iterator; putting null signals EOF.
     * The capacity is ignored because the backing queue is synchronous.
     */
    private static class PipelineQueue<T> implements WriteOnlyQueue<T>, ReadOnlyQueue<Iterator<T>> {
        /**
         * Raw queue that carries records, the EOF marker or an `Exception` put by the reader
         * thread.
         */
        private final BlockingQueue intern;
        /**
         * Compared by identity in `hasNext`, so no record can be mistaken for it.
         */
        private final Object EOF = new Object();

        private volatile boolean polled = false;


        private PipelineQueue(int capacity) {
            intern = new SynchronousQueue<>();
        }

        @Override
        public Iterator<T> poll() throws Exception {
            // the iterator is handed out only once; later calls get null
            if (polled) {
                return null;
            }

            polled = true;

            return new Iterator<T>() {
                // Look-ahead slot. `hasNext` fills it and `next` empties it, so repeated `hasNext`
                // calls take only one element.
                volatile Object elem;

                @Override
                public boolean hasNext() {
                    if (elem == null) {
                        try {
                            // Blocks with no timeout until the producer puts something.
                            elem = intern.take();
                        } catch (InterruptedException e) {
                            throw new IllegalStateException("Polling from pipeline queue timeout", e);
                        }
                    }
                    // The exception stays in the slot, so every later `hasNext` or `next` rethrows
                    // it.
                    if (elem instanceof Exception) {
                        throw new IllegalStateException("Pipeline queue reader failed", (Exception) elem);
                    }

                    // Once EOF sits in the slot it is never cleared, so further `hasNext` calls
                    // return false without blocking.
                    return elem != EOF;
                }

                @Override
                public T next() {
                    // Goes through `hasNext`, so `next` works without a prior `hasNext` call.
                    if (!hasNext()) {
                        throw new NoSuchElementException("No data in track?");
                    }
                    try {
                        return (T)elem;
                    } finally {
                        // Clearing the slot makes the next `hasNext` take a new element.
                        elem = null;
                    }
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public int size() {
            // A `SynchronousQueue` holds no elements, so this is always 0.
            return intern.size();
        }

        @Override
        public void swallow() throws Exception {

        }

        @Override
        public void put(T data) throws Exception {
            try {
                // Null cannot be put into a `BlockingQueue`, so it is mapped to the EOF marker.
                intern.put(data == null ? EOF : data);
            } catch (InterruptedException e) {
                throw new IllegalStateException("Putting to pipeline queue timeout", e);
            }
        }
    }
}
