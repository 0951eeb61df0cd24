package com.avast.clockwork;

/**
 * Batch context fixed at construction to one descriptor, which every call returns.
 */
public class ReceiverBatchContext implements BatchContext {
	private final BatchDescriptor batchDescriptor;

	public ReceiverBatchContext(BatchDescriptor batchDescriptor) {
		this.batchDescriptor = batchDescriptor;
	}

	@Override
	public BatchDescriptor getCurrentBatchDescriptor() {
		return batchDescriptor;
	}
}
