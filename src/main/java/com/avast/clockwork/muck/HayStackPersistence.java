package com.avast.clockwork.muck;

import com.google.common.base.Function;

import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * The serializer returns an iterator because one value may be written as several blocks.
 */
public interface HayStackPersistence<T> {
	
	/**
	 * Returns a deserializing function
	 */
	Function<ByteBuffer,T> newDeserializer();
	/**
	 * Returns a serializing function
	 */
	Function<T,Iterator<ByteBuffer>> newSerializer();
	
	/**
	 * Returns a tracking implementation
	 */
	Function<T,Integer> newTracker();
}
