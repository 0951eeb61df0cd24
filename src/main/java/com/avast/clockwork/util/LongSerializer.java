/*
 * Encodes a Long as eight big-endian bytes, e.g. 1 as seven zero bytes followed by 01; null fails
 * on unboxing.
 */
package com.avast.clockwork.util;

import com.google.common.base.Function;
import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;

public class LongSerializer implements Function<Long, ByteString> {

    public static final LongSerializer INSTANCE = new LongSerializer();

    public ByteString apply(Long input) {
        return ByteString.copyFrom(Longs.toByteArray(input));
    }
}
