/*
 * Encodes a protobuf message to a byte array and passes null through as null. The shared INSTANCE
 * accepts any MessageLite.
 */
package com.avast.clockwork.util;

import com.google.common.base.Function;
import com.google.protobuf.MessageLite;

import javax.annotation.Nullable;

public class GPBSerializerToByteArray<T extends MessageLite> implements Function<T, byte[]> {
	public static GPBSerializerToByteArray<MessageLite> INSTANCE = new GPBSerializerToByteArray<MessageLite>();

	@Override
	public byte[] apply(@Nullable T gpb) {
		if (gpb == null)
			return null;
		return gpb.toByteArray();
	}
}
