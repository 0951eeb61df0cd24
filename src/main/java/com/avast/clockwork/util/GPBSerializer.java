/*
 * Encodes a protobuf message to its ByteString form and passes null through as null. The shared
 * INSTANCE accepts any MessageLite.
 */
package com.avast.clockwork.util;

import com.google.common.base.Function;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import javax.annotation.Nullable;

public class GPBSerializer<T extends MessageLite> implements Function<T, ByteString> {
    public static GPBSerializer<MessageLite> INSTANCE = new GPBSerializer<MessageLite>();

    @Override
    public ByteString apply(@Nullable T gpb) {
    	if(gpb == null)
    		return null;
    	return gpb.toByteString();
    }
}
