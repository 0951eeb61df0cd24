/*
 * Buffers map output per partition in key-sorted maps and, in the writing thread itself, flushes
 * them to a SortedRecordsWriter every maxRecordCount records and again on close. Every write holds
 * a lock shared with close, so a flush runs while the lock is held and no record is added until it
 * ends. A flush starts one thread per partition, waits for all of them, then swaps in empty maps
 * and rethrows a write failure after putting the unwritten chunk back. Per partition it also
 * tracks which batch descriptors went out in which flush, dropping those that reach the PERSISTED
 * state.
 */
package com.avast.clockwork;

import com.avast.clockwork.proto.Mr;
import com.avast.clockwork.shuffle.SortedRecordsWriter;
import com.avast.clockwork.shuffle.ValueCollectionFactory;
import com.avast.jmx.JMXOperation;
import com.avast.jmx.JMXProperty;
import com.avast.jmx.MyDynamicBean;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Timer;
import com.yammer.metrics.core.TimerContext;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a {@link Partitioner} implementation with Map-side shuffling performed synchronously i.e. in a thread that pushes records into the shuffle cache.
 *
 * @param <K> map key type
 * @param <V> map output value type
 * @param <P> partition type
 */
public class SynchronousPartitioner<K, V, P> extends AbstractPartitioner<K, V, P> {

    private static Logger LOGGER = LoggerFactory.getLogger(SynchronousPartitioner.class);

    /**
     * Records added since the last shuffle: for each partition, keys in keyComparator order, each
     * with a value collection from valueCollectionFactory; rebuilt by initCache after every
     * shuffle.
     */
    @VisibleForTesting
    final Map<P, TreeMap<K, Collection<V>>> cache = Maps.newHashMap();
    private final Comparator<K> keyComparator;
    private final ValueCollectionFactory<V> valueCollectionFactory;

    /**
     * Flush threshold: a shuffle runs whenever recordCounter reaches a multiple of it, so it must
     * be nonzero or the modulo throws ArithmeticException.
     */
    @JMXProperty
    private final int maxRecordCount;
    /**
     * Total records over the partitioner's life, never reset by a shuffle, so after close at
     * record 1500 with a threshold of 1000 the next shuffle still comes at record 2000.
     */
    @JMXProperty
    private final AtomicLong recordCounter = new AtomicLong();

    private final SortedRecordsWriter<K, V, P> recordsWriter;
    @VisibleForTesting
    final List<P> partitions;

    /**
     * Per partition, descriptors of the batches that have records in the current cache; initCache
     * replaces each set with a new empty one.
     */
    @VisibleForTesting
    final Map<P, TreeSet<BatchDescriptor<P>>> batchDescMap = Maps.newHashMap();

    /**
     * Per partition, shuffle serial mapped to the descriptors sent in that shuffle and not yet
     * seen PERSISTED; built once in the constructor and kept across initCache.
     */
    @VisibleForTesting
    final Map<P, TreeMap<Long, TreeSet<BatchDescriptor<P>>>> batchRounds = Maps.newHashMap();

    /**
     * Its value before the increment in shuffle is the serial of the running shuffle, so the first
     * shuffle uses 0 for every partition.
     */
    @JMXProperty
    @VisibleForTesting
    final AtomicLong numShuffles = new AtomicLong(0L);

    /**
     * Held by every write and by close, so the cache and descriptor maps are changed by one caller
     * at a time and each shuffle runs under it.
     */
    final ReentrantLock lock = new ReentrantLock();
    /**
     * Milliseconds a write waits for the lock, which can be held for a whole shuffle, before
     * failing.
     */
    final long writeLockTimeout;

    private final Timer shuffles = Metrics.newTimer(SynchronousPartitioner.class,
            "Shuffles", TimeUnit.MILLISECONDS, TimeUnit.SECONDS);

    /**
     * Random per instance, so the dumper id of one partition differs between partitioner
     * instances.
     */
    private final UUID partitionerUUID = UUID.randomUUID();

    public SynchronousPartitioner(PartitionFunction<K, V, P> partitionFunction, List<P> partitions,
            int modulo, Comparator<K> keyComparator, ValueCollectionFactory<V> valueCollectionFactory,
            SortedRecordsWriter<K, V, P> recordsWriter, int maxRecordCount, long writeLockTimeout) {
        super(partitionFunction, modulo);
        this.keyComparator = keyComparator;
        this.valueCollectionFactory = valueCollectionFactory;
        this.recordsWriter = recordsWriter;
        this.maxRecordCount = maxRecordCount;
        this.partitions = partitions;
        this.writeLockTimeout = writeLockTimeout;
        initCache();
        for (P partition : partitions) {
            // Built only here, unlike the cache, because these round maps must outlive each
            // shuffle.
            batchRounds.put(partition, Maps.<Long, TreeSet<BatchDescriptor<P>>>newTreeMap());
        }
        MyDynamicBean.exposeAndRegisterSilently(this);
    }

    @Override
    protected void writeToPartition(final P partition, final K key, final V value, final Context context) throws Exception {

        // Fails the write with TimeoutException instead of blocking without limit while another
        // caller holds the lock, for example during a long shuffle.
        if (!lock.tryLock(writeLockTimeout, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException("Attempt to write to partition " + partition + " timed out");
        }
        try {

            TreeMap<K, Collection<V>> partitionMap = cache.get(partition);
            // Only partitions from the constructor's list have a map, so any other partition fails
            // here with NullPointerException.
            Preconditions.checkNotNull(partitionMap, "No map for partition %s", partition);
            Collection<V> sortedValues = partitionMap.get(key);

            if (sortedValues == null) {
                sortedValues = valueCollectionFactory.createValueCollection();
                partitionMap.put(key, sortedValues);
            }

            sortedValues.add(value);

            // A batch context's descriptor joins this partition's batches of the coming shuffle.
            if (context instanceof BatchContext) {
                BatchDescriptor<P> batchDescriptor = ((BatchContext<P>) context).getCurrentBatchDescriptor();
                batchDescriptor.registerPartition(partition);
                batchDescMap.get(partition).add(batchDescriptor);
            }

            // Runs inside the lock, so a threshold shuffle blocks this writer and every other
            // until all partitions are written.
            incrementRecordCounterAndMaybeShuffle();
        } finally {
            lock.unlock();
        }

    }

    private void incrementRecordCounterAndMaybeShuffle() throws Exception {
        long curVersion = recordCounter.incrementAndGet();
        // With maxRecordCount 1000, counts 1000, 2000 and so on trigger a shuffle that does not
        // wait for persistence.
        if (curVersion % maxRecordCount == 0) {
            shuffle(false);
        }
    }

    private void shuffle(boolean waitUntilPersisted) throws Exception {
        LOGGER.info("Shuffling started to {} partitions", cache.size());
        final TimerContext timerContext = shuffles.time();

        try {
            // One count per partition; cache holds an entry for every partition, even an empty
            // one, so every shuffle writes all partitions.
            final CountDownLatch latch = new CountDownLatch(cache.size());
            final Set<BatchDescriptor> batchesToBeShuffled = Sets.newHashSet();
            final List<PartitionShuffleThread> threads = Lists.newArrayList();

            for(Map.Entry<P, TreeMap<K, Collection<V>>> cacheEntry : cache.entrySet()) {
                P partition = cacheEntry.getKey();
                TreeMap<K, Collection<V>> partitionChunk = cacheEntry.getValue();

                TreeSet<BatchDescriptor<P>> encapsulatedBatchDescs = batchDescMap.get(partition);
                batchesToBeShuffled.addAll(encapsulatedBatchDescs);

                threads.add(shufflePartitionBatch(waitUntilPersisted, latch, partition, partitionChunk, encapsulatedBatchDescs));
            }

            // Returns even when a partition write failed, because each thread counts down in
            // finally. The failure is rethrown below.
            latch.await();

            // Runs after the latch, so every writer call of this shuffle has returned before
            // descriptor states are checked.
            removePersistedBatchDescriptors();

            // The old maps now belong only to the partition threads and the failure loop below;
            // fresh maps keep later writes out of them.
            initCache();

            LOGGER.info("Shuffling #{} to {} partitions finished", numShuffles.get(), cache.size());
            numShuffles.incrementAndGet();

            // A partition whose chunk was not written keeps it in the new cache for the next
            // shuffle, and the shuffle fails.
            Exception failure = null;
            for (PartitionShuffleThread thread : threads) {
                if (thread.failure != null) {
                    cache.put(thread.partition, thread.partitionChunk);
                    failure = thread.failure;
                }
            }
            if (failure != null) {
                throw failure;
            }
        } finally {
            timerContext.stop();
        }
    }

    private PartitionShuffleThread shufflePartitionBatch(boolean waitUntilPersisted, CountDownLatch latch, P partition,
            TreeMap<K, Collection<V>> partitionChunk, TreeSet<BatchDescriptor<P>> encapsulatedBatchDescs) throws Exception {

        // Same serial for all partitions of one shuffle, read before numShuffles is incremented.
        long bid = numShuffles.get();
        String dumperId = partitionerUUID.toString() + partition;
        Mr.BatchMetadata batchMetadata = Mr.BatchMetadata.newBuilder()
                .setDumperId(dumperId).setBatchSerial(bid).setWaitUntilPersisted(waitUntilPersisted).build();

        TreeMap<Long, TreeSet<BatchDescriptor<P>>> lastShuffledBatchesForPart = batchRounds.get(partition);

        // Stores the very set batchDescMap held; initCache swaps in new sets rather than clearing
        // them, so this round stays intact.
        lastShuffledBatchesForPart.put(bid, encapsulatedBatchDescs);

        // Removing re-sent descriptors from the previous round keeps each descriptor in only its
        // latest round, since every earlier addition already removed it from the round before.
        Map.Entry<Long, TreeSet<BatchDescriptor<P>>> lastEncapsulated = lastShuffledBatchesForPart.lowerEntry(bid);
        if(lastEncapsulated != null) {
            lastEncapsulated.getValue().removeAll(encapsulatedBatchDescs);
        }

        // Started at once, so partitions are written in parallel while shuffle keeps looping.
        PartitionShuffleThread thread = new PartitionShuffleThread(partition, partitionChunk, batchMetadata, lastShuffledBatchesForPart, latch);
        thread.start();
        return thread;
    }

    @VisibleForTesting
    void removePersistedBatchDescriptors() {
        for(P partition: partitions) {
            TreeMap<Long, TreeSet<BatchDescriptor<P>>> lastShuffledBatchesForPart = batchRounds.get(partition);
            Iterator<TreeSet<BatchDescriptor<P>>> shuffleRounds = lastShuffledBatchesForPart.values().iterator();

            while(shuffleRounds.hasNext()) {
                TreeSet<BatchDescriptor<P>> shuffleRound = shuffleRounds.next();

                Iterator<BatchDescriptor<P>> descriptorIterator = shuffleRound.iterator();
                while(descriptorIterator.hasNext()) {
                    BatchDescriptor desc = descriptorIterator.next();
                    if(desc.getState().equals(BatchDescriptor.BatchState.PERSISTED)) {
                        descriptorIterator.remove();
                    }
                }
                // Removing empty rounds stops batchRounds growing with each shuffle once batches
                // persist.
                if(shuffleRound.isEmpty()) {
                    shuffleRounds.remove();
                }
            }
        }
    }

    private void initCache() {
        LOGGER.info("Initializing cache for {} partitions", partitions.size());
        // Both maps are refilled with new objects, never emptied in place, because partition
        // threads and batchRounds still reference the old ones.
        cache.clear();
        batchDescMap.clear();
        for (P partition : partitions) {
            TreeMap<K, Collection<V>> partitionMap = Maps.newTreeMap(keyComparator);
            cache.put(partition, partitionMap);
            // The natural ordering of BatchDescriptor decides which descriptors the set treats as
            // duplicates.
            TreeSet<BatchDescriptor<P>> emptyBatchDescriptors = Sets.newTreeSet();
            batchDescMap.put(partition, emptyBatchDescriptors);
        }
    }

    @Override
    @JMXOperation
    public void close() throws Exception {
        // Unlike writes, close waits on the lock with no timeout.
        lock.lock();
        try {
            // Flushes whatever is buffered with waitUntilPersisted set in the metadata; even with
            // no records, each partition gets a write with an empty chunk.
            shuffle(true);
        } finally {
            lock.unlock();
        }
    }

    private class PartitionShuffleThread extends Thread {

        private final P partition;
        private final TreeMap<K, Collection<V>> partitionChunk;
        private final Mr.BatchMetadata batchMetadata;
        private final TreeMap<Long, TreeSet<BatchDescriptor<P>>> batchRoundsForPart;
        private final CountDownLatch latch;
        /**
         * Set before the latch counts down and read by shuffle only after await, which makes the
         * write visible to it.
         */
        private Exception failure;

        public PartitionShuffleThread(P partition, TreeMap<K, Collection<V>> partitionChunk, Mr.BatchMetadata batchMetadata,
                                      TreeMap<Long, TreeSet<BatchDescriptor<P>>> batchRoundsForPart, CountDownLatch latch) {
            super("SynchronousPartitioner-PartitionWriter-" + partition);
            this.partition = partition;
            this.partitionChunk = partitionChunk;
            this.batchMetadata = batchMetadata;
            this.batchRoundsForPart = batchRoundsForPart;
            this.latch = latch;
        }

        @Override
        public void run() {
            try {
                // Reads the chunk outside the lock; no writer can add to it, since shuffle holds
                // the lock until it has replaced the cache.
                recordsWriter.write(partition, partitionChunk, batchMetadata);

                LOGGER.debug("{} records sent to partition {}",
                        partitionChunk.size(), partition);
            } catch (Exception e) {
                // shuffle rethrows it once every partition thread has finished.
                LOGGER.error("Error in writing partition", e);
                failure = e;
                return;
            } finally {
                latch.countDown();
            }
        }
    }

}
