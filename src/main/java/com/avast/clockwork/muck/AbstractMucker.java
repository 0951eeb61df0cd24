/*
 * Streams a source file of length-prefixed blocks through a caller's transformer into a target
 * file, and does the writing on a separate thread. muck reads each block with InternalReader,
 * updates the read counters and passes the block to the transformer. The transformer hands
 * iterators of output blocks to a FileChannelSink, which queues write tasks for its writer thread.
 * That thread frames each block with a varint length through InternalWriter. A null block marks
 * the end of input, and the transformer must then close the sink so the writer runs its stop task.
 * Subclasses supply the source and target streams and a cleanUp hook, which gets the failure, or
 * null on success.
 */
package com.avast.clockwork.muck;

import com.avast.clockwork.util.VarInts;
import com.avast.jmx.JMXProperty;
import com.avast.jmx.MyDynamicBean;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMucker implements Mucker {
    private static Logger LOGGER = LoggerFactory.getLogger(AbstractMucker.class);

    /**
     * Each muck run resets the block and byte counters; the two max sizes are never reset and keep
     * the largest value seen across runs, and the cycle duration is overwritten at the end of each
     * run.
     */
    @JMXProperty
    private final AtomicLong readBlocksCounter = new AtomicLong();
    @JMXProperty
    private final AtomicLong writtenBlocksCounter = new AtomicLong();
    @JMXProperty
    private final AtomicLong cycleDurationInSec = new AtomicLong();
    @JMXProperty
    private final AtomicLong bytesRead = new AtomicLong();
    @JMXProperty
    private final AtomicLong bytesWritten = new AtomicLong();
    @JMXProperty
    private final AtomicLong maxReadBlockSize = new AtomicLong();
    @JMXProperty
    private final AtomicLong maxWrittenBlockSize = new AtomicLong();


    /**
     * Size of each read page; it also caps the size of any single block, since
     * InternalReader.next(int) rejects larger sizes.
     */
    protected final int readerPageSize;

    /**
     * Number of write calls InternalWriter buffers before flushing to the channel; each block
     * costs two calls, its length prefix and its body.
     */
    protected final int maxWriterBuffers;

    /**
     * Passed to InternalWriter, which sizes only its first in-memory buffer with it.
     */
    protected final int mainWriteBufferInitialSize;

    /**
     * Zero selects a hand-off queue with no slots; see FileChannelSink.
     */
    protected final int writeQueueCapacity;

    /**
     * Set from the start time in milliseconds at each run and passed to cleanUp.
     */
    private String muckId;

    protected AbstractMucker(int readerPageSize, int maxWriterBuffers, int writeQueueCapacity, int mainWriteBufferInitialSize) {

        // Registers this instance, whose @JMXProperty fields are the counters above.
        new MyDynamicBean(this).register();

        this.readerPageSize = readerPageSize;
        this.maxWriterBuffers = maxWriterBuffers;
        this.writeQueueCapacity = writeQueueCapacity;
        this.mainWriteBufferInitialSize = mainWriteBufferInitialSize;
    }

    @Override
    public long muck(final Function<ByteBuffer, Iterator<ByteBuffer>> transformer) throws Exception {

        // Adapts a function to the Transformer contract: each block, including the final null, is
        // mapped to an iterator of output blocks and queued; the null block then closes the sink,
        // which lets the writer finish.
        return muck(new Transformer() {

            private Sink sink;

            @Override
            public void setSink(Sink sink) {
                this.sink = sink;
            }

            @Override
            public void consume(ByteBuffer block) throws Exception {
                Iterator<ByteBuffer> buffers = transformer.apply(block);
                // put ignores a null iterator, so the function may return null for blocks that
                // produce no output.
                sink.put(buffers);
                if (block == null) {
                    sink.close();
                }
            }
        });

    }

    @Override
    public long muck(Transformer transformer) throws Exception {
        muckId = "" + System.currentTimeMillis();
        LOGGER.info("Mucking started");
        InputStream sourceHay = null;
        OutputStream targetHay = null;
        FileChannelSink sink = null;
        try {
            readBlocksCounter.set(0);
            writtenBlocksCounter.set(0);
            bytesRead.set(0);
            bytesWritten.set(0);

            long beginCycle = System.currentTimeMillis();

            try {
                sourceHay = openSourceHay();
                targetHay = openTargetHay();

                // The sink starts its writer thread here, so the thread exists before any block is
                // consumed.
                sink = new FileChannelSink(targetHay);
                transformer.setSink(sink);


                // To handle empty source
                if (sourceHay == null) {
                    // A null source is treated as empty: the transformer sees only the end marker.
                    transformer.consume(null);
                } else {

                    // openSourceHay must return a FileInputStream when it returns a stream at all,
                    // or this cast fails.
                    FileChannel inChannel = ((FileInputStream) sourceHay).getChannel();
                    // The toString() of this mucker labels the reader in log and error messages.
                    InternalReader sourceHayReader = new InternalReader(inChannel, this.readerPageSize, toString());

                    ByteBuffer block;
                    do {

                        // Returns null once the channel is exhausted at a block boundary; a block
                        // cut short raises IOException instead.
                        block = readBlockNIO(sourceHayReader);

                        if (block != null) {
                            bytesRead.addAndGet(block.remaining());
                            readBlocksCounter.incrementAndGet();
                            if (block.remaining() > maxReadBlockSize.get()) {
                                maxReadBlockSize.set(block.remaining());
                            }
                        }
                        // The final null is passed on too, as the end marker the transformer needs
                        // to close the sink.
                        transformer.consume(block);

                    } while (block != null);
                }

                LOGGER.info("Waiting for finishing all writes");
                // Blocks until the writer thread has run the stop task or failed, and throws its
                // failure. The streams are closed only after that.
                sink.stop();
                LOGGER.info("All writes finished");

            } catch (Throwable t) {
                LOGGER.error("Error during cleanup (secondary exception)", t);
                // Ends the writer thread, which would otherwise wait for the stop task forever.
                if (sink != null) {
                    // The interrupt makes the writer's take() throw, so its loop ends and its
                    // latch is released.
                    sink.writer.interrupt();
                }
                // Rethrown to the outer catch, which runs cleanUp with this error.
                throw t;
            } finally {
                // The target is closed before the source, and the source is closed even if closing
                // the target throws.
                try {
                    if (targetHay != null) {
                        targetHay.close();
                    }
                } finally {
                    if (sourceHay != null) {
                        sourceHay.close();
                    }
                }

                long endCycle = System.currentTimeMillis();
                // Whole seconds by integer division, e.g. 2500 ms gives 2.
                cycleDurationInSec.set((endCycle - beginCycle) / 1000);
            }
            // Reached only on success; if cleanUp throws here, the outer catch runs cleanUp again
            // with that exception.
            cleanUp(this.muckId, null);

            LOGGER.info("Mucking stopped. Blocks read/written: {}/{}", this.bytesRead, this.bytesWritten);

            return bytesWritten.get();
        } catch (Throwable t) {
            try {
                cleanUp(this.muckId, t);
            } catch (Throwable t2) {
                LOGGER.error("Error during cleanup (secondary exception)", t2);
            }

            // Rethrows with the original type so callers see the exception as thrown; any other
            // Throwable is wrapped.
            if (t instanceof Exception) {
                throw (Exception) t;
            } else if (t instanceof Error) {
                throw (Error) t;
            } else {
                throw new RuntimeException(t);
            }

        }
    }

    ByteBuffer readBlockNIO(InternalReader reader) throws IOException {
        return reader.readBlock();
    }

    /**
     * Frames each block as its varint-encoded length followed by its bytes, the format readBlock
     * parses, and runs on the writer thread. Returns the number of blocks written; bytesWritten
     * grows by prefix plus body, e.g. a 300-byte block whose encoded length takes n bytes adds 300
     * + n.
     */
    long writeBlockNIO(InternalWriter writer, Iterator<ByteBuffer> mergedBlocks) throws Exception {

        // A null iterator writes nothing and counts zero blocks.
        if (mergedBlocks == null) {
            return 0;
        }

        long counter = 0;

        if (mergedBlocks.hasNext()) {

            while (mergedBlocks.hasNext()) {

                ByteBuffer mergedBlock = mergedBlocks.next();
                // The length is taken before writing, since writing the buffer consumes its
                // remaining bytes.
                int length = mergedBlock.remaining();
                byte[] lengthAsBytes = VarInts.encode(length);
                writer.write(lengthAsBytes);
                writer.write(mergedBlock);
                counter++;
                bytesWritten.addAndGet(length + lengthAsBytes.length);

                if (length > this.maxWrittenBlockSize.get()) {
                    this.maxWrittenBlockSize.set(length);
                }
            }

            LOGGER.debug("Written {} blocks", counter);
        } else {
            LOGGER.debug("No blocks for writing");
        }

        return counter;

    }

    public long getReadBlocksCounter() {
        return this.readBlocksCounter.get();
    }

    public long getWrittenBlocksCounter() {
        return this.writtenBlocksCounter.get();
    }

    public long getCycleDurationInSec() {
        return this.cycleDurationInSec.get();
    }

    public long getBytesRead() {
        return this.bytesRead.get();
    }

    public long getBytesWritten() {
        return this.bytesWritten.get();
    }

    public String getMuckId() {
        return muckId;
    }

    protected abstract OutputStream openTargetHay() throws Exception;

    protected abstract InputStream openSourceHay() throws Exception;

    protected abstract void cleanUp(String muckId, Throwable error) throws Exception;

    /**
     * Collects writes in an in-memory stream and copies them to the file channel in one write
     * every maxBuffers calls, and once more on close.
     */
    static class InternalWriter {
        private final FileChannel channel;
        private final int maxBuffers;
        private final int mainWriteBufferInitialSize;
        private ByteArrayOutputStream byteStream;
        private WritableByteChannel byteChannel;
        /**
         * Counts write calls, not bytes, since the last flush.
         */
        private int index = 0;

        InternalWriter(FileChannel channel, int maxBuffers, int mainWriteBufferInitialSize) {
            this.channel = channel;
            this.maxBuffers = maxBuffers;
            // buffers created after the first flush start at a fixed size
            this.mainWriteBufferInitialSize = 32;
            // Only this first stream uses the caller's initial size; later ones use the field.
            byteStream = new ByteArrayOutputStream(mainWriteBufferInitialSize);
            byteChannel = Channels.newChannel(byteStream);
        }

        void write(byte[] buffer) throws Exception {
            byteStream.write(buffer);
            this.index++;
            if (this.index >= maxBuffers) {
                // With maxBuffers 10 and two calls per block, this flushes after every fifth
                // block.
                flush();
            }
        }

        void write(ByteBuffer buffer) throws Exception {
            byteChannel.write(buffer);
            this.index++;
            if (this.index >= maxBuffers) {
                flush();
            }
        }

        void flush() throws Exception {
            // copies all bytes in buffer
            byte[] bytesToWrite = byteStream.toByteArray();
            // wraps byte array --- not copying bytes
            ByteBuffer byteBufferToWrite = ByteBuffer.wrap(bytesToWrite);
            // Taken before the write, as the byte count the log compares with what the channel
            // reports.
            int totalRemaining = bytesToWrite.length;
            long written = channel.write(byteBufferToWrite);
            LOGGER.debug("InternalWriter flushed | buffers: {} | bytes to be written: {} | bytes actually written: {} | channel size: {}", index, totalRemaining, written, channel.size());

            // new buffer stream
            byteStream = new ByteArrayOutputStream(mainWriteBufferInitialSize);
            byteChannel = Channels.newChannel(byteStream);
            // Resets the call count so the next flush comes after another maxBuffers calls.
            index = 0;
        }

        void close() throws Exception {
            // Flushes first so buffered blocks reach the file before the channel closes.
            flush();
            channel.close();
        }

    }


    /**
     * Serves the file as a byte iterator over a fixed page that is refilled from the channel when
     * used up; readBlock uses this iterator to decode each length prefix and then copies the
     * block.
     */
    static class InternalReader implements Iterator<Byte> {

        private static Logger LOGGER = LoggerFactory.getLogger(AbstractMucker.class.getName() + "Reader");

        private final FileChannel channel;

        final int maxSize;

        final ByteBuffer page;

        final String id;

        /**
         * Largest block size seen, kept only for debug logging.
         */
        private int maxBufferSize = 0;

        InternalReader(FileChannel channel, int maxSize, String id) {
            this.channel = channel;
            this.maxSize = maxSize;
            this.page = ByteBuffer.allocate(maxSize);
            // Starts with no remaining bytes, so the first read loads a page.
            this.page.position(maxSize);
            this.id = id;
        }

        @Override
        public boolean hasNext() {
            try {
                // True while the page has unread bytes or the channel has unread data; false at
                // once for an empty file.
                return this.page.remaining() > 0 || this.channel.position() < this.channel.size();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Byte next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            if (this.page.remaining() == 0) {
                nextPage();
            }

            return this.page.get();
        }

        /**
         * size must not exceed the page size. The result is a copy, so the next page read, which
         * may come while the writer thread still writes this block, leaves it intact.
         */
        public ByteBuffer next(int size) {
            // A block larger than a page could not be assembled from one partial page plus one
            // refill.
            if (size > this.maxSize) {
                throw new IllegalArgumentException("Max buffer size is " + this.maxSize);
            }

            ByteBuffer buffer;

            // The whole block is in the current page: copy it through a temporary limit, then move
            // past it.
            if (this.page.remaining() >= size) {

                int savedLimit = this.page.limit();
                // Limiting the page makes slice() cover exactly size bytes.
                this.page.limit(this.page.position() + size);
                buffer = ByteBuffer.allocate(size);
                buffer.put(this.page.slice());
                buffer.flip();
                // Restores the limit so the page's later bytes stay readable.
                this.page.limit(savedLimit);
                this.page.position(this.page.position() + size);
            } else {
                // The block spans pages: e.g. with 3 bytes left and size 10, copy 3, refill, then
                // copy the other 7.
                byte[] bb = new byte[size];
                int splitOffset = this.page.remaining();
                this.page.get(bb, 0, splitOffset);
                nextPage();
                this.page.get(bb, splitOffset, size - splitOffset);
                buffer = ByteBuffer.wrap(bb);
            }
            return buffer;
        }

        private void nextPage() {

            // clear discards any leftover bytes; callers only refill once the page is fully read
            // or its rest has been copied out.
            this.page.clear();
            try {

                int r = this.channel.read(this.page);
                // A read of zero or fewer bytes ends the input; readBlock reports the block it
                // cuts short as a truncated haystack.
                if (r <= 0) {
                    throw new EndOfHaystackException("End of file");
                }

                // flip makes the just-read bytes readable from position 0.
                this.page.flip();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }

        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * reads length of block and consequent block
         */
        public ByteBuffer readBlock() throws IOException {
            return readBlock(null);
        }

        /**
         * reads length of block and consequent block
         */
        public ByteBuffer readBlock(AtomicLong readBytesCounter) throws IOException {
            try {
                // No data left at a block boundary is the normal end, returned as null.
                if (!hasNext()) {
                    return null;
                }

                AtomicInteger blockSizeLength = new AtomicInteger();
                // Passes this reader as the byte source, so reading the prefix may itself trigger
                // a page refill.
                int blockSize = VarInts.decode(this, blockSizeLength);

                if (blockSize > maxBufferSize) {
                    maxBufferSize = blockSize;
                    LOGGER.debug("so far max block size {} for {}", maxBufferSize, id);
                }

                if (readBytesCounter != null) {
                    // When a counter is given, it grows by the prefix length reported by the
                    // decoder plus the block size.
                    readBytesCounter.addAndGet(blockSizeLength.get() + blockSize);
                }

                // next copies the block, so it can be handed to another thread.
                return next(blockSize);
            } catch (EndOfHaystackException e) {
                // hasNext() was true, so the input ends inside a block.
                LOGGER.error("End of input haystack");
                throw new IOException("Haystack " + id + " is truncated inside a block", e);
            }
        }

    }

    /**
     * Hands write tasks to a single writer thread. With writeQueueCapacity 0 a SynchronousQueue
     * makes put wait until the writer takes the task, so reading stays at most one task ahead of
     * writing; otherwise up to writeQueueCapacity tasks wait in the queue.
     */
    private class FileChannelSink implements Sink {

        final BlockingQueue<Runnable> writeQueue =
                writeQueueCapacity == 0 ? new SynchronousQueue<Runnable>() : new ArrayBlockingQueue<Runnable>(writeQueueCapacity);

        /**
         * Counted down once, when the writer thread ends for any reason; stop and isStopped read
         * it.
         */
        final CountDownLatch endLatch = new CountDownLatch(1);

        final InternalWriter targetHayWriter;

        final Thread writer;

        /**
         * Set by the writer thread before the latch is released; volatile so the caller sees it
         * after await.
         */
        volatile Throwable failure;

        /**
         * Closing the writer flushes and closes the channel; wrapping in RuntimeException lets the
         * loop record it as the failure.
         */
        final Runnable stopTask = new Runnable() {
            @Override
            public void run() {
                try {
                    targetHayWriter.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };

        private FileChannelSink(OutputStream targetHay) {
            // openTargetHay must return a FileOutputStream, or this cast fails.
            targetHayWriter = new InternalWriter(((FileOutputStream) targetHay).getChannel(), maxWriterBuffers, mainWriteBufferInitialSize);

            // The writer ends after the stop task runs or after any task throws. The latch is
            // released either way, so stop() returns, and throws the failure.
            writer = new Thread("Mucking writer") {

                @Override
                public void run() {
                    try {
                        Runnable task;
                        do {
                            // take blocks until a task is queued; an interrupt ends the loop
                            // through the catch.
                            task = FileChannelSink.this.writeQueue.take();

                            // The loop compares by identity, so only this sink's stopTask ends it
                            // normally.
                            task.run();
                        } while (task != stopTask);
                    } catch (Throwable t) {
                        LOGGER.error("Error in mucking writer loop", t);
                        failure = t;
                    } finally {
                        endLatch.countDown();
                    }
                }
            };
            writer.start();
        }


        @Override
        public void close() throws Exception {
            // Queued after all earlier write tasks, so every handed block is written before the
            // channel closes.
            hand(stopTask);
        }

        /**
         * Waits until the queue takes the task, and fails once the writer has ended, since then
         * nothing takes from it.
         */
        private void hand(Runnable task) throws Exception {
            // Retries every 100 ms; without the check, a writer that has ended would leave this
            // waiting forever.
            while (!this.writeQueue.offer(task, 100, TimeUnit.MILLISECONDS)) {
                // Throws IllegalArgumentException once the latch is down.
                Preconditions.checkArgument(!isStopped(), "Mucking writer stopped");
            }
        }

        private void stop() throws Exception {
            // Waits without a timeout and returns only after the stop task ran or the writer
            // failed or was interrupted.
            this.endLatch.await();
            if (failure != null) {
                throw new IOException("Mucking writer failed", failure);
            }
        }

        private boolean isStopped() throws Exception {
            return this.endLatch.getCount() == 0;
        }

        @Override
        public void put(final Iterator<ByteBuffer> buffers) throws Exception {

            // Fails at once if the writer already ended, e.g. after a failed write task.
            Preconditions.checkArgument(!isStopped(), "Mucking writer stopped");

            if (buffers != null) {

                hand(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Runs on the writer thread, so block counts are added there and
                            // blocks reach the file in the order their tasks were handed.
                            writtenBlocksCounter.addAndGet(writeBlockNIO(targetHayWriter, buffers));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        }
    }
}
