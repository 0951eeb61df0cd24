/*
 * Decodes a ByteString as a big-endian long from its first eight bytes; fewer than eight bytes
 * throw IllegalArgumentException.
 */
package com.avast.clockwork.util;

import com.google.common.base.Function;
import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;

public class LongDeserializer implements Function<ByteString, Long> {

    public static final LongDeserializer INSTANCE = new LongDeserializer();

    @Override
    public Long apply(ByteString input) {
        return Longs.fromByteArray(input.toByteArray());
    }

}
