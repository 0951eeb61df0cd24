/*
 * Forwards put and close to a sink supplied later through initialize. The atomic reference lets a
 * sink set on one thread be seen by others.
 */
package com.avast.clockwork.muck;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

/**
 * Useful for sinks which are created later on than the {@link Mucker.Sink} invocation itself 
 */
public class LazySink implements Mucker.Sink {
	
	private final AtomicReference<Mucker.Sink> sinkRef = new AtomicReference<Mucker.Sink>();

	public void initialize(Mucker.Sink sink) {
		sinkRef.set(sink);
	}

	private Mucker.Sink get() {
		Mucker.Sink sink = sinkRef.get();
		// Calling put or close before initialize fails here with a NullPointerException.
		Preconditions.checkNotNull(sink, "Sink not initialized");
		return sink;
	}

	@Override
	public void put(@Nullable Iterator<ByteBuffer> buffers) throws Exception {
		Mucker.Sink sink = get();
		sink.put(buffers);
	}

	@Override
	public void close() throws Exception {
		Mucker.Sink sink = get();
		sink.close();
	}
	
	

}
