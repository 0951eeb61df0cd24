/*
 * Assembles a QueueDriver for record-or-value data from its configured properties. getInstance
 * wraps the shared partitioned queue of SortedRecords batches in an adapter whose elements are
 * record iterators. It then gives each configured partition its own single-partition view over
 * that adapter. A PullMerger built from the key and value serializers, comparators and mergers is
 * always the pre-merger. When a partitioner is set, that PullMerger is also wrapped in a
 * MapReduceMerger that runs the transformers; otherwise it serves as the main merger too.
 * Everything is then passed to createQueueDriver.
 */
package com.avast.clockwork.muck;

import com.avast.clockwork.AbstractTransformer;
import com.avast.clockwork.Execution;
import com.avast.clockwork.PartitionFunction;
import com.avast.clockwork.Partitioner;
import com.avast.clockwork.proto.Mr;
import com.avast.clockwork.shuffle.PartitionReadOnlyQueue;
import com.avast.clockwork.shuffle.PartitionReadOnlyQueueAdapter;
import com.avast.clockwork.shuffle.ReadOnlyQueue;
import com.avast.clockwork.util.Map2SortedRecordQueueAdapter;
import com.avast.clockwork.util.RoundRobinPartitionFunction;
import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

@ConfigBean("QueueDriver")
public class QueueDriverProvider<K, V> implements Provider<QueueDriver<Mr.RecordOrValue>> {

    @ConfigProperty
    private List<Integer> partitions;

    @ConfigProperty
    private String jobName;

    @ConfigProperty
    private PartitionReadOnlyQueue<Integer, Mr.SortedRecords> queue;

    @ConfigProperty(optional = true)
    private int concurrency = Runtime.getRuntime().availableProcessors();

    @ConfigProperty(optional = true)
    private int maxBalancerQueueCapacity = Integer.MAX_VALUE;

    @ConfigProperty
    private List<AbstractTransformer<?,?,?,?>> transformers;

    /**
     * Optional; when null, the PullMerger acts as both pre-merger and merger, and transformers,
     * concurrency, maxBalancerQueueCapacity and loadBalancerPartitionFunction are never read.
     */
    @ConfigProperty(optional = true)
    private Partitioner partitioner;

    @ConfigProperty(optional = true)
    private PartitionFunction<Mr.Record, Mr.Value, Integer> loadBalancerPartitionFunction
            = new RoundRobinPartitionFunction<>();

    @ConfigProperty(optional = true)
    private int premergeFactor = 300;

    @ConfigProperty
    private AbstractMucker mucker;

    /**
     * Shared by the PullMerger and KeyInRecordComparator, so both order keys the same way.
     */
    @ConfigProperty
    private Comparator<K> keyComparator;

    @ConfigProperty
    private Comparator<V> valueComparator;

    @ConfigProperty
    private Function<ByteString, K> keyDeserializer;

    @ConfigProperty
    private Function<ByteString, V> valueDeserializer;

    @ConfigProperty
    private Function<K, ByteString> keySerializer;

    @ConfigProperty
    private Function<V, ByteString> valueSerializer;

    @ConfigProperty
    private ObjectMerger<K> keyMerger;

    @ConfigProperty
    private ObjectMerger<V> valueMerger;

    /**
     * Left unconfigured, this long starts at zero and is passed to the driver unchanged.
     */
    @ConfigProperty(optional = true)
    private long invalidRecordsAllowed;

    @ConfigProperty(optional = true)
    private int pipelineQueueCapacity = 1000;

    @ConfigProperty(optional = true)
    private int trackInputQueueCapacity = 10000;

    /**
     * Defaults to NullIndexer.INSTANCE, so a driver built without this setting still receives an
     * indexer instance.
     */
    @ConfigProperty(optional = true)
    private Indexer<? super Mr.RecordOrValue> indexer = NullIndexer.INSTANCE;

    @ConfigProperty(optional = true)
    private int mergeBatchCapacity = 10000;

    @Override
    public QueueDriver<Mr.RecordOrValue> getInstance() throws Exception {
        // Converts the queue of SortedRecords batches into one whose elements are iterators of
        // RecordOrValue; the raw construction is unchecked.
        PartitionReadOnlyQueue<Integer, Iterator<Mr.RecordOrValue>> queueAdapter = new Map2SortedRecordQueueAdapter(queue);

        // This same delegate goes to the driver as the pre-merger and, when there is no
        // partitioner, also as the merger.
        Merger<Mr.RecordOrValue> mergerDelegate = new PullMerger<>(keyDeserializer, keySerializer,
                keyComparator, keyMerger, valueDeserializer, valueSerializer, valueComparator, valueMerger, mergeBatchCapacity);

        Merger<Mr.RecordOrValue> merger;

        if(partitioner != null) {
            Execution.Builder executionBuilder = Execution.newBuilder(transformers, partitioner);

            merger = new MapReduceMerger(jobName, mergerDelegate, concurrency, maxBalancerQueueCapacity,
                    executionBuilder, loadBalancerPartitionFunction, new KeyInRecordComparator());
        } else {
            merger = mergerDelegate;
        }

        // Each listed partition gets one adapter, in list order. A duplicate partition number
        // yields two adapters polling the same partition, and an empty list gives the driver no
        // queues.
        List<PartitionReadOnlyQueueAdapter<Iterator<Mr.RecordOrValue>>> queues = Lists.newArrayList();

        for(Integer partition : partitions) {
            queues.add(new PartitionReadOnlyQueueAdapter<>(queueAdapter, partition));
        }

        // The persistence is fixed to the record-or-value singleton here rather than taken from
        // configuration.
        return createQueueDriver(queues, mucker, mergerDelegate, merger,
                RecordOrValueHayStackPersistence.INSTANCE, premergeFactor, invalidRecordsAllowed,
                indexer, pipelineQueueCapacity, trackInputQueueCapacity);
    }

    /**
     * Protected, so a subclass can override it to build a different driver while reusing the queue
     * and merger wiring done in getInstance.
     */
    protected QueueDriver<Mr.RecordOrValue> createQueueDriver(List<? extends ReadOnlyQueue<Iterator<Mr.RecordOrValue>>> queues,
                AbstractMucker mucker, Merger<Mr.RecordOrValue> preMerger, Merger<Mr.RecordOrValue> merger,
                HayStackPersistence hayStackPersistence, int premergeFactor, long invalidRecordsAllowed,
                Indexer<? super Mr.RecordOrValue> indexer, int pipelineQueueCapacity, int trackInputQueueCapacity) {
        return new QueueDriver<>(queues, mucker, preMerger, merger, hayStackPersistence, premergeFactor,
                invalidRecordsAllowed, indexer, pipelineQueueCapacity, trackInputQueueCapacity);
    }

    /**
     * Orders records by their deserialized keys through keyComparator rather than by raw key
     * bytes; both keys are deserialized again on every comparison.
     */
    private class KeyInRecordComparator implements Comparator<Mr.Record> {
        @Override
        public int compare(Mr.Record rkey1, Mr.Record rkey2) {
            K key1 = keyDeserializer.apply(rkey1.getKey());
            K key2 = keyDeserializer.apply(rkey2.getKey());
            return keyComparator.compare(key1,key2);
        }
    }
}
