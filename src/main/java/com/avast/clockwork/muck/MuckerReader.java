/*
 * Passes a mucker's byte blocks to a Boolean-returning consumer.
 */
package com.avast.clockwork.muck;

import com.google.common.base.Function;

import java.nio.ByteBuffer;

public interface MuckerReader {
    public void read(Function<ByteBuffer, Boolean> consumer) throws Exception;
}
