/*
 * Writes a sorted key-to-values batch by encoding it, together with its batch metadata, into a
 * SortedRecords protobuf message. The message bytes are handed to a partition sink that subclasses
 * define. Subclasses implement only writeToPartition. write decodes whatever response bytes that
 * method returns, or returns null when there are none.
 */
package com.avast.clockwork.shuffle;

import com.avast.clockwork.proto.Mr;
import com.avast.clockwork.util.SortedRecordsUtils;
import com.google.common.base.Function;
import com.google.protobuf.ByteString;

import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GPB-based writer of sorted records.
 */
public abstract class GPBSortedRecordsWriter<K, V, P> implements SortedRecordsWriter<K, V, P> {

    private static Logger LOGGER = LoggerFactory.getLogger(GPBSortedRecordsWriter.class);

    private final Function<K, ByteString> keySerializer;

    private final Function<V, ByteString> valueSerializer;

    private final Function<Object, ByteString> metadataSerializer;

    public GPBSortedRecordsWriter(Function<K, ByteString> keySerializer, Function<V, ByteString> valueSerializer, Function<Object, ByteString> metadataSerializer) {
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
        this.metadataSerializer = metadataSerializer;
    }

    @Override
    public Mr.SortedRecordsResponse write(P partition, TreeMap<K, ? extends Iterable<V>> sortedRecords, Mr.BatchMetadata batchMetadata) throws Exception {
        Mr.SortedRecords sortedRecordsGPB = SortedRecordsUtils.createGPB(sortedRecords, keySerializer,
                valueSerializer, batchMetadata);

        // The key count and the whole encoded batch are logged only at debug level.
        if(LOGGER.isDebugEnabled())
            LOGGER.debug("Writing {} keys to partition {}. Batch:{}", sortedRecords.size(), partition, sortedRecordsGPB);

        // Subclasses receive only the encoded bytes, so they never deal with the map or the
        // serializers.
        ByteString resultBytes = writeToPartition(partition, sortedRecordsGPB.toByteString());

        // A null from writeToPartition means no response, and write passes that null back to its
        // caller.
        if(resultBytes == null)
            return null;

        return Mr.SortedRecordsResponse.parseFrom(resultBytes);
    }

    /**
     * Returns the encoded response bytes, or null when the destination produces no response.
     */
    protected abstract ByteString writeToPartition(P partition, ByteString marshaledSortedRecords) throws Exception;
}
