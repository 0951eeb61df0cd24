package com.avast.clockwork.muck;

import com.google.common.primitives.Longs;

import java.nio.ByteBuffer;

/**
 * Utility class for key/value interpretation of reduced blocks.
 * The block format is (long, data) where even long values represent keys and odd long values represent values. 
 * {@link #getTimestamp()} method returns the original timestamp (the long value halved). 
 */
public class KeyOrValue {
	
	final ByteBuffer block;
	final long timestamp;
	final boolean isKey;
	
	/**
	 * The block must hold at least 8 bytes. For example, a leading long of 2001 gives timestamp
	 * 1000 and a value, while 2000 gives timestamp 1000 and a key.
	 */
	public KeyOrValue(byte[] block) {
		long doubledTs = Longs.fromBytes(block[0], block[1], block[2], block[3], block[4], block[5], block[6], block[7]);
		this.timestamp = doubledTs / 2;
		// A negative odd long gives a remainder of -1, so it is also treated as a value.
		this.isKey = doubledTs % 2 == 0;
		this.block = ByteBuffer.wrap(block, 8, block.length - 8);
	}
	
	/**
	 * Returns the original record's timestamp
	 */
	public long getTimestamp() { return timestamp; }
	/**
	 * Returns the actual key/value data
	 */
	public ByteBuffer getBlock() { return block; }
	

	public boolean isKey() {
		return isKey;
	}
	
	public boolean isValue() {
		return !isKey;
	}
}
