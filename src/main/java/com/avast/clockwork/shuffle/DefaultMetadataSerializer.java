package com.avast.clockwork.shuffle;

import com.google.common.base.Function;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import javax.annotation.Nullable;

/**
 * Serializes the batch metadata message to its bytes; null gives null.
 */
public class DefaultMetadataSerializer implements Function<Object, ByteString> {

    public static final DefaultMetadataSerializer INSTANCE = new DefaultMetadataSerializer();

    @Override
    public ByteString apply(@Nullable Object metadata) {
        return metadata == null ? null : ((MessageLite) metadata).toByteString();
    }
}
