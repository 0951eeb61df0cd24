package com.avast.clockwork;

/**
 * Holds a fixed dumper id and the descriptor of that dumper's current batch. The getter returns
 * null until the first set. Each set replaces the descriptor with a new one that has no partitions
 * registered.
 */
public class DumperBatchContext implements BatchContext {
	private final String dumperId;
	private BatchDescriptor currentBatchDescriptor;
	
	public DumperBatchContext(String dumperId) {
		this.dumperId = dumperId;
	}
	
	public void setCurrentBatchDescriptor(long batchSerial) {
		this.currentBatchDescriptor = new BatchDescriptor(dumperId, batchSerial);
	}
	
	@Override
	public BatchDescriptor getCurrentBatchDescriptor() {
		return currentBatchDescriptor;
	}
	
}
