/*
 * Identity function for ByteString values: apply returns its input unchanged, null included,
 * wherever a serializer function is expected.
 */
package com.avast.clockwork.util;

import com.google.common.base.Function;
import com.google.protobuf.ByteString;

import javax.annotation.Nullable;

public class ByteStringSerializer implements Function<ByteString, ByteString> {

    public static final ByteStringSerializer INSTANCE = new ByteStringSerializer();

    @Override
    public ByteString apply(@Nullable ByteString input) {
        return input;
    }
}
