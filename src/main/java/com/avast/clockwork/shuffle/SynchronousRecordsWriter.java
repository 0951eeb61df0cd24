/*
 * Hands each written batch straight from writer to reader. write encodes the map as a
 * SortedRecords message and blocks in a synchronous partition queue until a poll on the same
 * partition takes it. Nothing is buffered, so the writer and the reader of a partition must run on
 * different threads.
 */
package com.avast.clockwork.shuffle;

import com.avast.clockwork.proto.Mr;
import com.avast.clockwork.util.SortedRecordsUtils;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;

import java.util.Map;
import java.util.TreeMap;

@ConfigBean("SynchronousRecordsWriter")
public class SynchronousRecordsWriter<K, V, P> implements SortedRecordsWriter<K, V, P>, PartitionReadOnlyQueue<P, Mr.SortedRecords> {

    private final SynchronousPartitionQueue<P, Mr.SortedRecords> queue = new SynchronousPartitionQueue<>();

    @ConfigProperty
    private Function<K, ByteString> keySerializer;

    @ConfigProperty
    private Function<V, ByteString> valueSerializer;

    @ConfigProperty(optional = true)
    private Function<Object, ByteString> metadataSerializer = DefaultMetadataSerializer.INSTANCE;

    private final Map<P, Mr.BatchMetadata> lastBatchesMeta = Maps.newHashMap();

    @Override
    public Mr.SortedRecordsResponse write(P partition, TreeMap<K, ? extends Iterable<V>> sortedRecords, Mr.BatchMetadata batchMetadata) throws Exception {
        Mr.SortedRecords sortedRecordsGPB = SortedRecordsUtils.createGPB(sortedRecords, keySerializer,
                valueSerializer, batchMetadata);

        // Returns only after a poll on this partition has received the message.
        queue.put(partition, sortedRecordsGPB);

        // An empty default response is returned, not null, once the hand-off completes.
        return Mr.SortedRecordsResponse.getDefaultInstance();
    }

    @Override
    public Mr.SortedRecords poll(P partition) throws Exception {
        return queue.poll(partition);
    }

    @Override
    public int size(P partition) {
        // The synchronous partition queue reports zero, since it holds nothing between put and
        // poll.
        return queue.size(partition);
    }

    @Override
    public void swallow(Object partition) throws Exception {
        queue.swallow(partition);
    }
}
