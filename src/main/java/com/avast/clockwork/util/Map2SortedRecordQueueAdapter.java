/*
 * Adapts a queue of sorted map output batches into per-partition iterators of single key-value
 * entries. poll flattens each record in a polled batch into one entry per value, keeping record
 * order and value order. swallow and size pass straight through to the wrapped queue.
 */
package com.avast.clockwork.util;

import com.avast.clockwork.proto.Mr;
import com.avast.clockwork.shuffle.PartitionReadOnlyQueue;

import java.util.Iterator;
import java.util.List;

/**
 * Adapter for exporting MAP queue output - {@link Mr.SortedRecords} to a queue that merge code understands - {@link PartitionReadOnlyQueue}
 * 
 *
 */
public class Map2SortedRecordQueueAdapter implements PartitionReadOnlyQueue<Integer, Iterator<Mr.RecordOrValue>> {

	private final PartitionReadOnlyQueue<Integer, Mr.SortedRecords> mapQueue;

	public Map2SortedRecordQueueAdapter(PartitionReadOnlyQueue<Integer, Mr.SortedRecords> mapQueue) {
		this.mapQueue = mapQueue;
	}

	/* (non-Javadoc)
	 * @see com.avast.clockwork.shuffle.PartitionReadOnlyQueue#poll(java.lang.Comparable)
	 */
	@Override
	public Iterator<Mr.RecordOrValue> poll(Integer partition) throws Exception {
		Mr.SortedRecords sortedRecords = mapQueue.poll(partition);
		// When the partition has no batch, null is passed on instead of an empty iterator.
		if (sortedRecords == null) {
			return null;
		}
		LinkedChain<Mr.RecordOrValue> output = new LinkedChain<Mr.RecordOrValue>();
		for (Mr.Record record : sortedRecords.getRecordsList()) {
			List<Mr.Value> values = record.getValuesList();
			// Each entry carries a copy of the record with only key and timestamp. A record k with
			// values v1, v2 yields (k, v1), (k, v2), and a record without values yields nothing.
			Mr.Record recNoValues = Mr.Record.newBuilder().setKey(record.getKey()).setTimestamp(record.getTimestamp()).build();
			for (Mr.Value value : values) {
				output.add(Mr.RecordOrValue.newBuilder().setRecord(recNoValues).setValue(value).build());
			}
		}
		return output.iterator();
	}

	@Override
	public void swallow(Object partition) throws Exception {
		mapQueue.swallow(partition);
	}

	/* (non-Javadoc)
	 * @see com.avast.clockwork.shuffle.PartitionReadOnlyQueue#size(java.lang.Comparable)
	 */
	@Override
	public int size(Integer partition) {
		return mapQueue.size(partition);
	}

}
