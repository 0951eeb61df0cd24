/*
 * Stores each written batch as protobuf bytes in a persistent partitioned queue and reads batches
 * back from that same queue, so it serves as both the writing and the reading side. The inherited
 * write encodes a batch, and writeToPartition appends its bytes. poll parses the next stored bytes
 * back into a SortedRecords message. pollMap goes a step further and decodes keys and values into
 * a TreeMap ordered by the key comparator. Both poll paths return null for an empty partition.
 */
package com.avast.clockwork.shuffle;

import com.avast.clockwork.proto.Mr;
import com.avast.clockwork.util.SortedRecordsUtils;
import com.google.common.base.Function;
import com.google.protobuf.ByteString;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * A {@link com.avast.clockwork.shuffle.SortedRecordsWriter} that serializes local sorted batches
 * into a persistent partition queue.
 */
public class PassivatingSortedRecordsWriter<K, V, P> extends GPBSortedRecordsWriter<K, V, P>
    implements PartitionReadOnlyQueue<P, Mr.SortedRecords> {

    private final Function<ByteString, K> keyDeserializer;

    private final Function<ByteString, V> valueDeserializer;

    private final Comparator<K> keyComparator;

    /**
     * Creates the value collection for each key when batches are decoded into maps, so it decides
     * how values are ordered and how duplicates are handled.
     */
    private final ValueCollectionFactory<V> valueCollectionFactory;

    private final PartitionQueue<P, byte[]> persistentQueue;

    public PassivatingSortedRecordsWriter(Function<K, ByteString> keySerializer,
                                          Function<V, ByteString> valueSerializer,
                                          Function<ByteString, K> keyDeserializer,
                                          Function<ByteString, V> valueDeserializer,
                                          Comparator<K> keyComparator,
                                          ValueCollectionFactory<V> valueCollectionFactory,
                                          PartitionQueue<P, byte[]> persistentQueue) throws Exception {
        super(keySerializer, valueSerializer, DefaultMetadataSerializer.INSTANCE);

        this.keyDeserializer = keyDeserializer;
        this.valueDeserializer = valueDeserializer;
        this.keyComparator = keyComparator;
        this.valueCollectionFactory = valueCollectionFactory;
        this.persistentQueue = persistentQueue;
    }

    /**
     * Returns current size of a partition queue.
     */
    @Override
    public synchronized int size(P partition) {
        return persistentQueue.size(partition);
    }

    @Override
    protected ByteString writeToPartition(P partition, ByteString marshaledSortedRecords) throws Exception {
        // The message bytes are copied into an array for the persistent queue; the batch is stored
        // rather than sent, so there is no response.
        persistentQueue.put(partition, marshaledSortedRecords.toByteArray());

        // Returning null makes the inherited write return null as well.
        return null;
    }


    @Override
    public Mr.SortedRecords poll(P partition) throws Exception {
        return pollFromPersistentQueueAsSortedRecords(partition);
    }

    @Override
    public void swallow(Object partition) throws Exception {
        persistentQueue.swallow(partition);
    }

    /**
     * Polls the next batch of a partition as a map. Returns null if empty.
     */
    public synchronized TreeMap<K, ? extends Iterable<V>> pollMap(P partition) throws Exception {
        return pollFromPersistentQueue(partition);
    }

    private TreeMap<K, ? extends Iterable<V>> pollFromPersistentQueue(P partition) throws Exception {
        Mr.SortedRecords sortedRecords = pollFromPersistentQueueAsSortedRecords(partition);

        // The deserialized map is returned directly rather than re-marshaled to outgoing sortedRecords
        if(sortedRecords != null)
            return toMap(sortedRecords);

        return null;
    }

    private Mr.SortedRecords pollFromPersistentQueueAsSortedRecords(P partition) throws Exception {
        // The persistent queue yields raw bytes, or null when the partition holds nothing.
        byte[] data = persistentQueue.poll(partition);

        if(data != null) {
            // parseFrom throws if the stored bytes are not a valid SortedRecords message.
            return Mr.SortedRecords.parseFrom(data);
        }

        return null;
    }

    /**
     * Every batch is decoded with the same key comparator and value collection factory, so maps
     * from different polls order their keys alike.
     */
    private TreeMap<K, Iterable<V>> toMap(Mr.SortedRecords sortedRecords) {
        return SortedRecordsUtils.toMap(sortedRecords, keyDeserializer, valueDeserializer,
                keyComparator, valueCollectionFactory);
    }
}
