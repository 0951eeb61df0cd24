/*
 * Encodes an Integer as four big-endian bytes, e.g. 258 as 00 00 01 02; a null input fails on
 * unboxing.
 */
package com.avast.clockwork.util;

import com.google.common.base.Function;
import com.google.common.primitives.Ints;
import com.google.protobuf.ByteString;

public class IntegerSerializer implements Function<Integer, ByteString> {

	public static final IntegerSerializer INSTANCE = new IntegerSerializer();

	public ByteString apply(Integer input) {
		return ByteString.copyFrom(Ints.toByteArray(input));
	}
}
