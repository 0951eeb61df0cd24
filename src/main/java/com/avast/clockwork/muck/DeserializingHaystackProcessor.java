/*
 * Adapts a callback that takes whole blocks to one that takes records. Each block is deserialized
 * and the record is passed to recordProcessor, whose Boolean becomes the result. A null block
 * reaches recordProcessor as null without calling deserializer.
 */
package com.avast.clockwork.muck;

import com.google.common.base.Function;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

public class DeserializingHaystackProcessor< T > implements Function< ByteBuffer, Boolean > {

	private final Function< ByteBuffer, T > deserializer;

	private final Function< T, Boolean > recordProcessor;

	public DeserializingHaystackProcessor( final Function< ByteBuffer, T > deserializer, final Function< T, Boolean > recordProcessor ) {
		this.deserializer = deserializer;
		this.recordProcessor = recordProcessor;
	}

	@Override public Boolean apply( @Nullable final ByteBuffer block ){

		final T record = block == null ? null : deserializer.apply( block );

		return recordProcessor.apply( record );
	}
}
