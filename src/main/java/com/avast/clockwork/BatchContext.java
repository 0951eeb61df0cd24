package com.avast.clockwork;

/**
 * Context that exposes the descriptor of the batch currently in effect.
 */
public interface BatchContext<P> extends Context {
	BatchDescriptor<P> getCurrentBatchDescriptor();
}
