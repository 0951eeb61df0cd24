/*
 * Runs a polling loop in which each step pre-merges the batches waiting in every input queue and
 * hands the results to the mucker as per-track bases. Each queue's index is its track number: one
 * thread per queue polls up to premergeFactor + 1 batches and folds them into one iterator with
 * preMerger. muck then builds a HaystackTransformer whose Tracks each run a merger job over one
 * base. Every block the mucker feeds in is deserialized, routed to a track by the tracker and
 * submitted; a null block ends all tracks, the last of which closes the shared sink.
 */
package com.avast.clockwork.muck;

import com.avast.clockwork.shuffle.ReadOnlyQueue;
import com.avast.jmx.JMXProperty;
import com.avast.jmx.MyDynamicBean;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueDriver<T> implements MuckerDriver<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(QueueDriver.class);

    /**
     * Milliseconds muck sleeps when no queue had anything, so the run loop does not spin.
     */
    private final static long WAIT_NEXT_POLL = 1000;

    private final List<? extends ReadOnlyQueue<Iterator<T>>> queues;

    private final AbstractMucker mucker;

    private final Merger<T> merger;

    private final Merger<T> preMerger;

    private final HayStackPersistence<T> hayStackPersistence;

    private final int premergeFactor;

    private final int pipelineQueueCapacity;

    private final int trackInputQueueCapacity;

    private final long invalidRecordsAllowed;

    /**
     * Volatile so a stop from another thread is seen by run; it is checked only between steps, so
     * the current step finishes first.
     */
    private volatile boolean stopped;

    @JMXProperty
    private final AtomicLong mergedQueueEntriesCounter = new AtomicLong();

    @JMXProperty
    private final AtomicLong mergeDurationInSec = new AtomicLong();

    @JMXProperty
    private final AtomicLong submittedBlocks = new AtomicLong();


    public QueueDriver(List<? extends ReadOnlyQueue<Iterator<T>>> queues, AbstractMucker mucker,
                       Merger<T> preMerger,
                       Merger<T> merger,
                       HayStackPersistence hayStackPersistence,
                       int premergeFactor,
                       long invalidRecordsAllowed,
                       Indexer<? super T> indexer,
                       int pipelineQueueCapacity,
                       int trackInputQueueCapacity) {

        this.queues = queues;
        this.mucker = mucker;
        this.preMerger = preMerger;
        this.merger = merger;
        this.hayStackPersistence = hayStackPersistence;
        this.premergeFactor = premergeFactor;
        this.invalidRecordsAllowed = invalidRecordsAllowed;
        this.pipelineQueueCapacity = pipelineQueueCapacity;
        this.trackInputQueueCapacity = trackInputQueueCapacity;

        // Registers this instance's JMXProperty fields; every constructed driver, including those
        // from newQueueDriver, registers itself.
        new MyDynamicBean(this).register();
    }

    public AbstractMucker getMucker() {
        return mucker;
    }

    public void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        LOGGER.info("*** QueueDriver run");
        while (!stopped) {
            try {
                step();
            } catch (Throwable t) {
                LOGGER.error("Mucking error", t);
            }
        }
    }

    @Override
    public long step() throws Exception {
        List<Iterator<T>> preMergedBases = premergeAllQueues();
        return muck(preMergedBases);
    }

    public boolean finished() {
        // Always false; run ends only through stop.
        return false;
    }

    long muck(List<Iterator<T>> preMergedBases) throws Exception {
        // All bases null or exhausted, an empty list included, counts as no work: sleep, then
        // return 0.
        if (preMergedBases == null || isEmpty(preMergedBases)) {
            LOGGER.debug("Waiting for next poll");
            Thread.sleep(WAIT_NEXT_POLL);
            return 0;
        }
        LOGGER.info("*** QueueDriver step");
        HaystackTransformer transformer = new HaystackTransformer(preMergedBases);

        try {
            return mucker.muck(transformer);
        } catch (Exception e) {
            LOGGER.error("Error in mucking", e);
            // onError here does nothing; the exception is rethrown so run logs it.
            transformer.onError(e);
            throw e;
        }
    }

    private boolean isEmpty(List<Iterator<T>> preMergedBases) {
        return Iterables.all(preMergedBases, new Predicate<Iterator<T>>() {
            @Override
            public boolean apply(Iterator<T> preMergedBase) {
                return preMergedBase == null || !preMergedBase.hasNext();
            }
        });
    }

    List<Iterator<T>> premergeAllQueues() throws Exception {
        // One count per queue; each thread counts down in finally, so await returns even when a
        // queue's pre-merge fails.
        final CountDownLatch latch = new CountDownLatch(queues.size());

        @SuppressWarnings("unchecked")
        final Iterator<T>[] pipelineBases = new Iterator[queues.size()];
        for (int i = 0; i < queues.size(); i++) {
            final ReadOnlyQueue<Iterator<T>> queue = queues.get(i);
            final int trackNo = i;
            new Thread("PremergeAllQueuesThread") {
                @Override
                public void run() {
                    try {
                        Iterator<T> base = takeAndPremerge(queue, trackNo);
                        // A queue with no batches gets an empty iterator; a queue whose pre-merge
                        // throws leaves its slot null.
                        pipelineBases[trackNo] = base == null ? Iterators.<T>emptyIterator() : base;
                    } catch (Exception e) {
                        LOGGER.error("Error during pre-merging queue " + queue, e);
                    } finally {
                        latch.countDown();
                    }
                }
            }.start();
        }
        // Each count-down happens-before await returns, so the array writes made by the threads
        // are visible here.
        latch.await();
        // Element i is the base for track i.
        return Arrays.asList(pipelineBases);
    }


    /**
     * Take batches from a given queue (up to <code>premergeFactor</code> + 1), merge them
     * and return resulting iterator.
     *
     * @param queue input queue
     * @param trackNo track of the queue
     * @return iterator over the queue or null if queue is empty
     * @throws Exception if failed
     */
    Iterator<T> takeAndPremerge(ReadOnlyQueue<Iterator<T>> queue, int trackNo) throws Exception {
        LOGGER.info("*** Polling queue " + queue + " started");
        List<Iterator<T>> bases = Lists.newLinkedList();
        int baseCounter = 0;
        Iterator<T> base;
        // Polls until the queue is empty or, with premergeFactor 2, until the third batch, after
        // which swallow is called and polling stops.
        while ((base = queue.poll()) != null) {
            baseCounter++;
            bases.add(base);

            if (baseCounter > premergeFactor) {
                queue.swallow();
                break;
            }
        }
        LOGGER.info("*** Polling queue " + queue + " done");
        LOGGER.info("*** Merging queue " + queue + " started");
        try {
            return mergeQueue(bases.iterator(), trackNo);
        } finally {
            LOGGER.info("*** Merging queue " + queue + " done");
        }
    }


    /**
     * Merges the batches of the queue to one table; returns null if there are none.
     */
    private Iterator<T> mergeQueue(Iterator<Iterator<T>> baseIterator, int trackNo) throws Exception {
        // Reset on every call; each queue's thread calls this method, so all of them share the
        // counter.
        mergedQueueEntriesCounter.set(0);
        int merged = 0;
        long beginMerge = System.currentTimeMillis();
        if (!baseIterator.hasNext()) {
            return null;
        }
        // The first batch is the starting base; each following batch is merged into it with a
        // fresh preMerger job on the same track.
        Iterator<T> base = baseIterator.next();
        while (baseIterator.hasNext()) {
            Merger.Job<T> preMergeJob = preMerger.newJob(base, trackNo);

            Iterator<T> nextBase = baseIterator.next();
            base = Merger.Utils.mergeTables(preMergeJob, nextBase).iterator();

            // The check follows the merge and counts only this call's merges, not other queues',
            // so the merge that finds the count at premergeFactor is kept and only the batches
            // after it are dropped.
            if (merged != premergeFactor) {
                merged++;
                mergedQueueEntriesCounter.incrementAndGet();
                LOGGER.debug("**** QueueDriver table merged");
            } else {
                // With premergeFactor 2, three batches take two merges and leave the loop with
                // merged at 2; a fourth batch is merged before reaching here, and any after it are
                // only counted.
                int ignored = 0;
                while (baseIterator.hasNext()) {
                    baseIterator.next();
                    ignored++;
                }
                LOGGER.debug("**** QueueDriver ignores {} batches", ignored);
                break;
            }
        }
        long endMerge = System.currentTimeMillis();
        // Integer division, so 1,500 ms is recorded as 1 second; like the counter, shared by all
        // queues' threads.
        mergeDurationInSec.set((endMerge - beginMerge) / 1000);
        return base;
    }

    @Override
    public QueueDriver<T> newQueueDriver(List<ReadOnlyQueue<Iterator<T>>> newInputQueues) {
        // The new driver keeps the same track count, so it must get exactly as many queues as this
        // one.
        Preconditions.checkArgument(newInputQueues.size() == queues.size());
        return new QueueDriver<T>(
                newInputQueues,
                mucker,
                preMerger,
                merger,
                hayStackPersistence,
                premergeFactor,
                invalidRecordsAllowed,
                null,
                pipelineQueueCapacity,
                trackInputQueueCapacity);
    }

    @Override
    public PipelineQueues<T> newPipelineQueues() throws Exception {
        List<QueueDesc<T>> queueDescs = new ArrayList<QueueDesc<T>>(queues.size());
        int tracksNo = queues.size();
        for (int q = 0; q < tracksNo; q++) {
            // One description per track index, with no track filter.
            queueDescs.add(new QueueDesc<T>(q));
        }
        return new PipelineQueuesImpl<T>(queueDescs, mucker, hayStackPersistence, pipelineQueueCapacity);
    }

    @Override
    public PipelineQueues<T> newPipelineQueues(List<QueueDesc<T>> queueDescs) throws Exception {
        return new PipelineQueuesImpl<T>(queueDescs, mucker, hayStackPersistence, pipelineQueueCapacity);
    }

    private class HaystackTransformer implements Mucker.Transformer {

        private final Function<ByteBuffer, T> deserializer;
        private final Function<T, Integer> tracker;
        private final List<Track<T>> tracks;
        /**
         * Shared by all tracks; the mucker's sink is attached later through setSink.
         */
        private final LazySink sink = new LazySink();

        /**
         * Counted per transformer, so the limit applies within one muck step.
         */
        private int invalidRecordsCounter;

        private HaystackTransformer(List<Iterator<T>> bases) {
            this.deserializer = hayStackPersistence.newDeserializer();
            this.tracker = hayStackPersistence.newTracker();
            this.tracks = Lists.newArrayList();
            // One track per base, each with its own serializer and a merger job on that base;
            // tracks start right away and take sources as consume submits them.
            for (int trackNo = 0; trackNo < bases.size(); trackNo++) {
                Function<T, Iterator<ByteBuffer>> serializer = hayStackPersistence.newSerializer();

                Iterator<T> base = bases.get(trackNo);
                Track<T> track = new Track<T>(serializer, merger.newJob(base, trackNo), sink, "Track-" + trackNo, trackInputQueueCapacity);
                tracks.add(track);
                track.start();
            }
        }

        @Override
        public void setSink(Mucker.Sink sink) {
            this.sink.initialize(sink);
        }

        @Override
        public void consume(@Nullable ByteBuffer block) throws Exception {
            long ts = System.currentTimeMillis();
            try {
                // Checked exceptions are wrapped in RuntimeException; runtime ones pass through
                // unchanged.
                consume_(block);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                LOGGER.debug("*** Merging source block done in {} ms", System.currentTimeMillis() - ts);
            }
        }

        private void consume_(ByteBuffer block) throws Exception {

            T source = null;

            if (block != null) {
                try {
                    source = deserializer.apply(block);
                } catch (Exception e) {
                    // With invalidRecordsAllowed 2 the third failing block throws IOException;
                    // until then bad blocks are logged and skipped.
                    invalidRecordsCounter++;
                    LOGGER.error("Invalid record encountered", e);
                    if (invalidRecordsCounter > invalidRecordsAllowed) {
                        throw new IOException("Number of invalid records exceeded limit " + invalidRecordsAllowed);
                    }
                }

                // Skips the block whether deserializing failed or returned null, so a non-null
                // block never reaches the end-of-input branch below.
                if (source == null) {
                    return;
                }
            }


            // A null block marks the end of input: every track is ended, and the shared counter
            // lets only the track that finishes last close the sink.
            if (source == null) {

                final AtomicInteger runningTracksCounter = new AtomicInteger(tracks.size());

                for (Track<T> track : tracks) {

                    track.end(new Function<Track<T>, Void>() {
                        @Override
                        public Void apply(Track<T> input) {
                            if (runningTracksCounter.decrementAndGet() == 0) {
                                //it's safe to close the sink
                                try {
                                    sink.close();
                                } catch (Exception e) {
                                    LOGGER.error("Cannot close sink", e);
                                }
                            }
                            return null;
                        }
                    });
                }
                return;
            }

            Track<T> track = getTrack(source);
            track.submit(source);
            // Counts every block submitted to a track, across all steps.
            submittedBlocks.incrementAndGet();
        }

        private Track<T> getTrack(T source) {
            Integer trackNo = tracker.apply(source);
            // A tracker result beyond the last track throws IllegalStateException; a negative one
            // fails in tracks.get with IndexOutOfBoundsException.
            if (trackNo >= tracks.size()) {
                throw new IllegalStateException("No track " + trackNo);
            }
            return tracks.get(trackNo);
        }

        public void onError(Throwable t) throws Exception {
        }
    }

}
