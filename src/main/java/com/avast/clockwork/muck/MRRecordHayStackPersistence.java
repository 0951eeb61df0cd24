/*
 * Stores Mr.Record protobuf messages as haystack blocks, splitting a record with many values into
 * several blocks and joining them on read. Each block is one flag byte, which is 1 when another
 * chunk of the same record follows, then the record's protobuf bytes. The deserializer keeps
 * chunks between calls, so it must see one record's blocks in order. Tracking is not supported.
 */
package com.avast.clockwork.muck;

import com.avast.clockwork.proto.Mr;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

/**
 * Hay stack serializer and deserializer for {@link Mr.Record} data records
 */
@Deprecated
public class MRRecordHayStackPersistence implements HayStackPersistence<Mr.Record> {
    
	/**
	 * The shared instance starts a new chunk after every 1000000 values.
	 */
	public final static MRRecordHayStackPersistence INSTANCE = new MRRecordHayStackPersistence(1000000);
	
	private final int valueChunkMaxSize;
	
	public MRRecordHayStackPersistence(int valueChunkMaxSize) {
		this.valueChunkMaxSize = valueChunkMaxSize;
	}

	@Override
	public Function<ByteBuffer, Mr.Record> newDeserializer() {
		return new Deserializer();
	}

	@Override
	public Function<Mr.Record, Iterator<ByteBuffer>> newSerializer() {
		return new Serializer();
	}

	@Override
	public Function<Mr.Record, Integer> newTracker() {
		throw new UnsupportedOperationException();
	}
	
	private class Deserializer implements Function<ByteBuffer,Mr.Record> {

		private List<Mr.Record> recordChunks = Lists.newLinkedList();
		
		@Override
		public Mr.Record apply(ByteBuffer input) {
			try {
				boolean hasNext = input.get() == 1;
				byte[] buf = new byte[input.remaining()];
				input.get(buf);
				recordChunks.add(Mr.Record.parseFrom(buf));
				// For a chunk that is not the last one, null is returned and the chunk is kept
				// until the final chunk arrives.
				if (hasNext)
					return null;
				try {
					int size = recordChunks.size();
					if (size > 1) {
						// Only the first chunk carries the key and timestamp; the later chunks
						// contribute their values alone.
						Mr.Record.Builder mainBuilder = recordChunks.get(0).toBuilder();
						for (int i = 1; i < size; i++) {
							mainBuilder.addAllValues(recordChunks.get(i).getValuesList());
						}
						return mainBuilder.build();
					} else {
						return recordChunks.get(0);
					}
				} finally {
					// Cleared in finally so the next record starts from an empty chunk list even
					// if merging fails.
					recordChunks = Lists.newLinkedList();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	private class Serializer implements Function<Mr.Record,Iterator<ByteBuffer>> {
		private ByteBuffer serializeSingleRecord(Mr.Record record, boolean hasNext) {
			try {
				// One extra byte holds the continuation flag in front of the protobuf bytes.
				int recordBytesSize = record.getSerializedSize() + 1;
				byte[] recordBytes = new byte[recordBytesSize];
				recordBytes[0] = hasNext ? (byte)1 : (byte)0;
				CodedOutputStream codedStream = CodedOutputStream.newInstance(recordBytes, 1, recordBytesSize - 1);
				record.writeTo(codedStream);
				return ByteBuffer.wrap(recordBytes);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		
		@Override
		public Iterator<ByteBuffer> apply(Mr.Record input) {
			List<ByteBuffer> outputByteArrays = Lists.newLinkedList(); 
			while (true) {
				List<Mr.Value> values = input.getValuesList();
				int valuesCount = values.size();
				// With the limit at 1000000 and 2500000 values, the loop writes two chunks of
				// 1000000 values flagged 1. The last 500000 values then fall below the limit and
				// are written with flag 0.
				if (valuesCount < valueChunkMaxSize) {
					outputByteArrays.add(serializeSingleRecord(input, false));
					break;
				} else {
					// We need to split this value block into multiple
					List<Mr.Value> head = values.subList(0, valueChunkMaxSize);
					List<Mr.Value> tail = values.subList(valueChunkMaxSize, valuesCount);
					// Now construct serialized record
					Mr.Record.Builder headBuilder = Mr.Record.newBuilder();
					if (input.hasKey())
						headBuilder.setKey(input.getKey());
					if (input.hasTimestamp())
						headBuilder.setTimestamp(input.getTimestamp());
					headBuilder.addAllValues(head);
					// When the value count equals the limit exactly, the tail is empty, so the
					// head is the last chunk and gets flag 0.
					boolean hasNext = !tail.isEmpty();
					outputByteArrays.add(serializeSingleRecord(headBuilder.build(), hasNext));
					if (hasNext) {
						Mr.Record.Builder tailBuilder = Mr.Record.newBuilder();
						tailBuilder.addAllValues(tail);
						input = tailBuilder.build();
					} else {
						break;
					}
				}
			}
			return outputByteArrays.iterator();
		}
	}
}
