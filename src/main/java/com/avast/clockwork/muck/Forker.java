/*
 * Splits one haystack into two. The source mucker runs, and each deserialized record is checked
 * with the retain function. A retained record goes back serialized to the source side; any other
 * record goes through a synchronous queue to a second thread that feeds the forked mucker. The two
 * runs move in lockstep: each diverted record waits until the forked side takes it. A null input
 * block from the source run sends a stop mark that ends the forked side's input. fork waits for
 * that thread and rethrows its stored failure.
 */
package com.avast.clockwork.muck;

import com.avast.clockwork.proto.Mr;
import com.avast.clockwork.util.RecordOrValueDeserializer;
import com.avast.clockwork.util.RecordOrValueSerializer;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Forker implements Runnable {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Forker.class);
	
	@ConfigProperty
	private AbstractMucker sourceMucker;
	
	@ConfigProperty
	private AbstractMucker forkedMucker;
	
	@ConfigProperty
	private Function<Mr.RecordOrValue,Boolean> retainFunction;
	
	/**
	 * Sentinel compared by identity, so it cannot be mistaken for a record taken from the queue.
	 */
	private static final Object stopMark = new Object();
	
    @Override
	public void run() {
		try {
			fork();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
    
    /**
     * Serializers are kept per track number, and one deserializer is reused for every block. The
     * source side and the diversion thread each create their own pool.
     */
    static class PersistencePool {
    	final Map<Integer,RecordOrValueSerializer> serializersPerTrack = Maps.newHashMap();
    	final RecordOrValueDeserializer deserializer = RecordOrValueHayStackPersistence.INSTANCE.newDeserializer();
    	
    	RecordOrValueSerializer getSerializer(int trackNo) {
    		RecordOrValueSerializer serializer = serializersPerTrack.get(trackNo);
    		if (serializer == null) {
    			serializer = RecordOrValueHayStackPersistence.INSTANCE.newSerializer();
    			serializersPerTrack.put(trackNo, serializer);
    		}
    		return serializer;
    	}
    	RecordOrValueDeserializer getDeserializer() {
    		return deserializer;
    	}
    }
    
    /**
     * Runs the source mucker, keeping the records accepted by the retain function and diverting
     * the rest to the forked mucker running on a separate thread
     */
    public void fork() throws Exception {
    	final AtomicLong divertedCounter = new AtomicLong();
    	final AtomicLong retainedCounter = new AtomicLong();
    	// A SynchronousQueue holds no elements, so each offer completes only when the diversion
    	// thread takes the element.
    	final BlockingQueue<Object> diversionQueue = new SynchronousQueue<>();
    	final DiversionThread diversionThread = new DiversionThread(diversionQueue);
    	diversionThread.start();
    	final PersistencePool persistencePool = new PersistencePool();
		System.out.println("Running source mucker:" + sourceMucker);
		try {
			sourceMucker.muck(new Function<ByteBuffer,Iterator<ByteBuffer>>() {
				@Override
				public Iterator<ByteBuffer> apply(@Nullable ByteBuffer input) {
					try {
						return fork(input, persistencePool, diversionQueue, diversionThread, divertedCounter, retainedCounter);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
		} catch (Exception e) {
			// A failed source run never queues the stop mark, so the forked run is interrupted
			// and fails too.
			diversionThread.interrupt();
			throw e;
		} finally {
			// The forked haystack is complete only when the forked mucker has finished too.
			diversionThread.join();
		}
		// The forked run's exception is stored by the diversion thread and rethrown only after
		// join. This makes fork fail even when the source run itself succeeded.
		if (diversionThread.failure != null)
			throw diversionThread.failure;
    }

	/**
	 * Waits until the forked side takes the element, and fails once the diversion thread has
	 * ended, since then nothing takes from the queue.
	 */
	static void divert(Object element, BlockingQueue<Object> diversionQueue, Thread diversionThread) throws InterruptedException {
		while (!diversionQueue.offer(element, 100, TimeUnit.MILLISECONDS))
			Preconditions.checkState(diversionThread.isAlive(), "Forked mucker stopped");
	}

	/**
	 * Returns null for the end mark, for unreadable blocks and for diverted records, and returns
	 * serialized buffers only for retained records.
	 */
	private Iterator<ByteBuffer> fork(@Nullable ByteBuffer oldBuffer, PersistencePool persistencePool, BlockingQueue<Object> diversionQueue, Thread diversionThread, AtomicLong divertedCounter, AtomicLong retainedCounter) throws Exception {
		if (oldBuffer == null) {
			divert(stopMark, diversionQueue, diversionThread);
			return null;
		}
		Mr.RecordOrValue rv;
		try {
			// A block that cannot be deserialized is logged and skipped instead of failing the
			// whole source run.
			rv = persistencePool.getDeserializer().apply(oldBuffer);
		} catch (Exception e) {
			LOGGER.warn("Unable to deserialize block",e);
			return null;
		}
		// A null record is neither retained nor diverted.
		if (rv != null) {
			if (retainFunction.apply(rv)) {
				// retain
        		long i = retainedCounter.incrementAndGet();
        		// Progress is logged at every 100000th record, for example at 100000 and 200000.
        		if (i % 100000 == 0) {
        			LOGGER.debug("So far retained {}",i);
        		}
				RecordOrValueSerializer serializer = persistencePool.getSerializer(rv.getTrack());
				return serializer.apply(rv);
			} else {
				divert(rv, diversionQueue, diversionThread);
        		long i = divertedCounter.incrementAndGet();
        		if (i % 100000 == 0) {
        			LOGGER.debug("So far diverted {}",i);
        		}
			}
		}
		return null;
	}
	
	private class DiversionThread extends Thread {
		
		private final BlockingQueue<Object> diversionQueue;
    	private final PersistencePool persistencePool = new PersistencePool();
		private volatile Exception failure;
		// Set once the stop mark is taken; iterators made for later blocks of the forked haystack
		// then end at once instead of waiting for another stop mark.
		private boolean stopped;
		
		public DiversionThread(BlockingQueue<Object> diversionQueue) {
			this.diversionQueue = diversionQueue;
		}
		
		@Override
		public void run() {
			try {
				System.out.println("Running forked mucker:" + forkedMucker);
				forkedMucker.muck(new Function<ByteBuffer,Iterator<ByteBuffer>>() {
					@Override
					public Iterator<ByteBuffer> apply(@Nullable ByteBuffer input) {
						// A new iterator is made for each input block. All of them read the same
						// queue and share the stopped flag.
						return new DiversionIterator();
					}
				});
			} catch (Exception e) {
				// The exception is stored before rethrowing, so fork can report it after join.
				failure = e;
				throw new RuntimeException(e);
			}
		}
			
		private class DiversionIterator implements Iterator<ByteBuffer> {
			Iterator<ByteBuffer> bufferIterator;
			@Override
			public boolean hasNext() {
				// Buffers left from the current record are drained before the next element is
				// taken from the queue.
				if (bufferIterator != null && bufferIterator.hasNext())
					return true;
				if (stopped)
					return false;
				try {
					// Blocks until the source side offers an element. An interrupt from fork
					// becomes a RuntimeException that fails the forked run.
					Object e = diversionQueue.take();
					if (e == stopMark) {
						stopped = true;
						return false;
					}
					Mr.RecordOrValue rv = (Mr.RecordOrValue) e;
					RecordOrValueSerializer serializer = persistencePool.getSerializer(rv.getTrack());
					// One record may serialize into several buffers, which the following next
					// calls hand out one at a time.
					bufferIterator = serializer.apply(rv);
					return true;
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public ByteBuffer next() {
				if (! hasNext())
					throw new NoSuchElementException();
				return bufferIterator.next();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
				
			}
		}
	}
}
