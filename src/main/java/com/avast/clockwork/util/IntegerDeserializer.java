/*
 * Decodes a ByteString as a big-endian int from its first four bytes. Ints.fromByteArray throws
 * IllegalArgumentException for fewer than four bytes and ignores any bytes beyond them.
 */
package com.avast.clockwork.util;

import com.google.common.base.Function;
import com.google.common.primitives.Ints;
import com.google.protobuf.ByteString;

public class IntegerDeserializer implements Function<ByteString, Integer> {
	
	public static final IntegerDeserializer INSTANCE = new IntegerDeserializer();

	/* (non-Javadoc)
	 * @see com.google.common.base.Function#apply(java.lang.Object)
	 */
	@Override
	public Integer apply(ByteString input) {
		return Ints.fromByteArray(input.toByteArray());
	}

}
