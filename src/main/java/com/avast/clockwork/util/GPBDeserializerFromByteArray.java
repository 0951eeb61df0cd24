/*
 * Turns byte arrays into protobuf messages by calling the given class's static parseFrom(byte[])
 * through reflection. The method is resolved once in the constructor, and a null array yields
 * null.
 */
package com.avast.clockwork.util;

import com.google.common.base.Function;
import com.google.protobuf.MessageLite;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

public class GPBDeserializerFromByteArray<T extends MessageLite> implements Function<byte[], T> {

	private final Method parseFrom;

	@SuppressWarnings("rawtypes")
	public GPBDeserializerFromByteArray(Class gpbClass) {
		try {
			this.parseFrom = gpbClass.getMethod("parseFrom", byte[].class);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("Cannot find method parse", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.google.common.base.Function#apply(java.lang.Object)
	 */
	@Override
	public T apply(@Nullable byte[] input) {
		if (input == null)
			return null;
		try {
			return (T) parseFrom.invoke(null, input);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			// Rethrows the exception raised inside parseFrom, such as a parse error, unwrapped
			// from the reflection wrapper.
			throw new RuntimeException(e.getTargetException());
		}
	}
}
