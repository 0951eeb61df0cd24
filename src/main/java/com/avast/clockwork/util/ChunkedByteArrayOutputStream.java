/*
 * Buffers written bytes in a list of ByteArrayOutputStream chunks instead of one growing array.
 * Each write goes whole into the last chunk, or into a fresh one if it would push that chunk past
 * chunkSize, so one write is never split. toBuffers copies the chunks out in write order.
 */
package com.avast.clockwork.util;

import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ChunkedByteArrayOutputStream extends OutputStream {

	private final int chunkSize;

	private final LinkedList<ByteArrayOutputStream> streams = Lists.newLinkedList();

	public ChunkedByteArrayOutputStream(int initSize, int chunkSize) {
		this.chunkSize = chunkSize;
		streams.add(new ByteArrayOutputStream(initSize));
	}

	@Override
	public void write(int b) throws IOException {
		ByteArrayOutputStream lastStream = getStream(1);
		lastStream.write(b);
	}

	/**
	 * With chunkSize 10 and 8 bytes in the last chunk, len 3 opens a new chunk. A write longer
	 * than chunkSize still lands whole in a new chunk, which then exceeds chunkSize.
	 */
	private ByteArrayOutputStream getStream(int len) {
		ByteArrayOutputStream lastStream = streams.getLast();
		if (lastStream.size() + len > chunkSize) {
			lastStream = new ByteArrayOutputStream();
			streams.add(lastStream);
		}
		return lastStream;
	}

	@Override
	public void write(byte[] src) throws IOException {
		ByteArrayOutputStream lastStream = getStream(src.length);
		lastStream.write(src);
	}

	@Override
	public void write(byte[] src, int off, int len) throws IOException {
		ByteArrayOutputStream lastStream = getStream(len);
		lastStream.write(src, off, len);
	}

	public List<byte[]> toBuffers() {
		List<byte[]> buffers = new ArrayList<byte[]>(streams.size());
		for (ByteArrayOutputStream stream : streams) {
			buffers.add(stream.toByteArray());
		}
		return buffers;
	}
}
