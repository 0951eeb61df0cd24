package com.avast.clockwork;

import com.avast.clockwork.proto.Mr;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks one batch, identified by dumper id and serial, across the partitions it is spread over.
 * Callers register each partition, then report each one as persisted. When the count of reports
 * reaches the number of registered partitions, the state moves from INIT to PERSISTED, once. That
 * change releases threads blocked in waitUntilPersistent and notifies the registered listeners on
 * the reporting thread. Equality and hashing use the id and serial, while ordering uses the serial
 * alone.
 */
public class BatchDescriptor<P> implements Comparable<BatchDescriptor>{
	
	public interface  StateChangeListener {
		void onStateChanged(BatchDescriptor batchDescriptor);
	};
	
	public enum BatchState {
		INIT,
		PERSISTED // Now it can be processed further
	}
	
	static public BatchDescriptor fromBatchMetadata(Mr.BatchMetadata batchMetadata) {
		return new BatchDescriptor(batchMetadata.getDumperId(), batchMetadata.getBatchSerial());
	}
	
	private final String dumperId;
	private final long batchSerial;
	/**
	 * A synchronized set, so partitions can be registered from several threads. A partition
	 * registered twice counts once toward the total.
	 */
	private final Set<P> partitions = Collections.synchronizedSet(Sets.<P>newHashSet());
	private final AtomicInteger partialPersistenceCount = new AtomicInteger();
	private volatile BatchState batchState = BatchState.INIT;
	private final Object stateChangeListenersLock = new Object();
	private final List<StateChangeListener> stateChangeListeners = Lists.newLinkedList();
	/**
	 * Opened only by setState on the move to PERSISTED. No code here moves the state back to INIT,
	 * so once open it stays open.
	 */
	private final CountDownLatch persistenceCountDown = new CountDownLatch(1);
	
	public BatchDescriptor(String dumperId, long batchSerial) {
		this.dumperId = dumperId;
		this.batchSerial = batchSerial;
	}

	public void registerPartition(P partition) {
		partitions.add(partition);
	}

	public boolean isRegisteredForPartition(P partition) {
		return partitions.contains(partition);
	}

	/**
	 * All registrations must come before the reports, because the count is compared with the set
	 * size at call time. Reports are counted, not matched to partitions. With 3 partitions, the
	 * third accepted report brings the counter to 3 and marks the batch persisted. A fourth report
	 * then fails the third check with IllegalArgumentException.
	 */
	public void partiallyPersisted(P partition) {
		int partitionsCount = partitions.size();
		Preconditions.checkArgument(partitionsCount > 0, "No partition registered");
		Preconditions.checkArgument(partitions.contains(partition), "Partition " + partition + " not registered");
		Preconditions.checkArgument(partitionsCount > partialPersistenceCount.get(), "Number of partitions must be greater than partialPersistenceCount");
		if (partialPersistenceCount.incrementAndGet() == partitionsCount)
			setState(BatchState.PERSISTED);
	}

	/**
	 * Acts only when the state really differs, so listeners fire once per change. The latch is
	 * opened before the listeners run.
	 */
	private void setState(BatchState state) {
		if (!batchState.equals(state)) {
			batchState = state;
			if (state.equals(BatchState.PERSISTED))
				persistenceCountDown.countDown();
			fireStateChanged();
		}
	}

	public void addListener(StateChangeListener stateChangeListener) {
		synchronized (stateChangeListenersLock) {
			stateChangeListeners.add(stateChangeListener);
		}
	}

	public void removeListener(StateChangeListener stateChangeListener) {
		synchronized (stateChangeListenersLock) {
			stateChangeListeners.remove(stateChangeListener);
		}
	}

	private void fireStateChanged() {
		// A copy taken under the lock, so listeners added or removed meanwhile on other threads
		// neither break nor block the notification.
		List<StateChangeListener> listeners;
		synchronized (stateChangeListenersLock) {
			listeners = Lists.newArrayList(stateChangeListeners);
		}
		for (StateChangeListener stateChangeListener : listeners) {
			stateChangeListener.onStateChanged(this);
		}
	}
	
	public BatchState getState() {
		return batchState;
	}

	public String getDumperId() {
		return dumperId;
	}

	public long getBatchSerial() {
		return batchSerial;
	}
	
	/**
	 * Blocks until the batch is persisted. It returns at once if the batch already is, and throws
	 * if the waiting thread is interrupted.
	 */
	public void waitUntilPersistent() throws InterruptedException {
		persistenceCountDown.await();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		BatchDescriptor that = (BatchDescriptor) o;

		if (batchSerial != that.batchSerial) return false;
		if (!dumperId.equals(that.dumperId)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = dumperId.hashCode();
		// Folds the 64-bit serial into 32 bits by xoring its two halves, the same way
		// Long.hashCode does.
		result = 31 * result + (int) (batchSerial ^ (batchSerial >>> 32));
		return result;
	}
	
	/**
	 * Only the serial is compared, so descriptors from different dumpers with equal serials
	 * compare as 0 even though equals reports them unequal.
	 */
	@Override
	public int compareTo(BatchDescriptor other) {
		if (batchSerial == other.getBatchSerial())
			return 0;
		else if (batchSerial < other.getBatchSerial())
			return -1;
		else return 1;
	}
	
	public String toString() {
		return "dumperId:" + dumperId + ",batchSerial:" + batchSerial;
	}

}
