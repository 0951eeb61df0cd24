/*
 * Runs a configured mucker over a haystack, one block at a time, through a callback that returns
 * the output blocks for each input block; a null return means no output, and a null input block is
 * handled as the end of the stream. convert rewrites each old record as one block per value. read
 * and verify count how often each key occurs; verify also reserializes each record with a
 * serializer kept per track and counts records per track. split keeps records whose partition
 * matches retainedPartition and hands the rest over a SynchronousQueue to a second thread that
 * runs splitMucker. join starts two threads that stamp track numbers and feed two queues, which
 * the primary mucker's iterators read in turn; the shared stopMark ends each queue's stream.
 */
package com.avast.clockwork.muck;

import com.avast.clockwork.PartitionFunction;
import com.avast.clockwork.proto.Mr;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runner.
 * <p/>
 * Reads old records, converts them to new ones and writes them.
 * <p/>
 * Deprecated runner with modes: convert, read, verify, split and join. Each mode feeds blocks
 * from one or more muckers through a callback.
 */
@Deprecated
public class ChunkedFormatConverter {

	private static final Logger LOGGER = LoggerFactory.getLogger( ChunkedFormatConverter.class );

	/**
	 * Primary mucker: its callback decides the output of convert, read, verify and split, and the
	 * zipped output of join.
	 */
	@ConfigProperty private AbstractMucker mucker;

	/**
	 * Runs on a second thread: the diversion side of split, and the secondary track of join.
	 */
	@ConfigProperty private AbstractMucker splitMucker;
	@ConfigProperty private AbstractMucker joinMucker;
	/**
	 * Turns a record's raw key into the object handed to partitionFunction in split.
	 */
	@ConfigProperty private Function<ByteString, ?> keyDeserializer;
	@ConfigProperty private PartitionFunction< Object, Object, Integer > partitionFunction;
	@ConfigProperty private Integer modulo;
	/**
	 * Compared with Integer.equals against each record's partition, so a null value diverts every
	 * record.
	 */
	@ConfigProperty private Integer retainedPartition;

	/** Sentinel put into a queue to signal the end of its stream. */
	private static final Object stopMark = new Object();

	/**
	 * joinMucker's records are stamped with primaryTrackNo and go to queue 1; splitMucker's get
	 * secondaryTrackNo and go to queue 2. The two counters are shared by every zipping iterator
	 * this run creates, so their totals cover the whole run.
	 */
	public void join( final int primaryTrackNo, final int secondaryTrackNo ) throws Exception {

		final AtomicLong foreignCounter = new AtomicLong();
		final AtomicLong domesticCounter = new AtomicLong();

		// A SynchronousQueue holds nothing, so each producer thread blocks on put until the
		// zipping iterator takes that block.
		final BlockingQueue< Object > joiningQueue1 = new SynchronousQueue<>();
		final BlockingQueue< Object > joiningQueue2 = new SynchronousQueue<>();

		new JoiningThread( joiningQueue1, primaryTrackNo, stopMark, joinMucker ).start();
		new JoiningThread( joiningQueue2, secondaryTrackNo, stopMark, splitMucker ).start();

		System.out.println( "Running joining mucker:" + mucker );
		// The input block is ignored; each call returns a new zipping iterator over the same two
		// queues and counters.
		mucker.muck( new Function< ByteBuffer, Iterator< ByteBuffer > >() {
				 @Override public Iterator< ByteBuffer > apply( @Nullable final ByteBuffer input ) {
					 try {

						 return join( joiningQueue1, joiningQueue2, foreignCounter, domesticCounter );
					 } catch ( final Exception e ) {
						 throw new RuntimeException( e );
					 }
				 }
			 }
		);
	}

	/**
	 * Drives one mucker. Each block is deserialized, stamped with trackNo, serialized again and
	 * put buffer by buffer on joiningQueue. The null end block puts stopWord instead. The callback
	 * always returns null, so this mucker writes no output of its own.
	 */
	private class JoiningThread extends Thread {

		private final Object stopWord;
		private final BlockingQueue< Object > joiningQueue;
		private final int trackNo;
		private final Function< ByteBuffer, Mr.RecordOrValue > deserializer;
		private final Function< Mr.RecordOrValue, Iterator< ByteBuffer > > serializer = RecordOrValueHayStackPersistence.INSTANCE.newSerializer();
		private final AbstractMucker mucker;

		private JoiningThread( final BlockingQueue< Object > joiningQueue,
		                       final int trackNo,
		                       final Object stopWord,
		                       final AbstractMucker mucker ) {
			this.joiningQueue = joiningQueue;
			this.trackNo = trackNo;
			this.deserializer = RecordOrValueHayStackPersistence.INSTANCE.newDeserializer().forceTrack( trackNo );
			this.stopWord = stopWord;
			this.mucker = mucker;
		}

		@Override public void run() {
			try {
				System.out.println( "Running secondary split mucker:" + splitMucker );
				mucker.muck( new Function< ByteBuffer, Iterator< ByteBuffer > >() {
					@Override public Iterator< ByteBuffer > apply( @Nullable final ByteBuffer input ) {
						try {
							if ( input == null ) {
								// Without this stop word the zipping side would block on take
								// forever.
								joiningQueue.put( stopWord );
							} else {
								Mr.RecordOrValue rv = deserializer.apply( input );
								if ( rv != null ) {
									// Setting the track again after deserialization makes every
									// block on this queue carry this thread's track number.
									rv = rv.toBuilder().setTrack( trackNo ).build();
									final Iterator< ByteBuffer > bufferIterator = serializer.apply( rv );
									while ( bufferIterator.hasNext() ) {
										final ByteBuffer buf = bufferIterator.next();
										joiningQueue.put( buf );
									}
								}
							}
							return null;
						} catch ( final InterruptedException e ) {
							// Function.apply cannot throw checked exceptions, so an interrupted
							// put is rethrown unchecked.
							throw new IllegalStateException( e );
						}
					}
				} );
			} catch ( final Exception e ) {
				throw new RuntimeException( e );
			}
		}
	}

	/**
	 * Alternates takes between the two queues while both are live, then drains whichever one is
	 * left. With counter values 0, 1, 2, 3, takes come from queue 1, 2, 1, 2. domesticCounter counts
	 * queue 1 elements and foreignCounter counts queue 2 elements.
	 */
	private static class ZippingByteBufferIterator implements Iterator< ByteBuffer > {

		private final BlockingQueue< Object > joiningBlocksQueue1;
		private final BlockingQueue< Object > joiningBlocksQueue2;
		private final AtomicLong foreignCounter;
		private final AtomicLong domesticCounter;

		/**
		 * The element taken ahead by hasNext and not yet returned by next; null means nothing is
		 * pending.
		 */
		Object lastElement;
		/**
		 * Advanced only while both queues are live; its parity picks the queue to take from.
		 */
		long counter;

		boolean firstExhausted;
		boolean secondExhausted;

		public ZippingByteBufferIterator( final BlockingQueue< Object > joiningBlocksQueue1,
		                                  final BlockingQueue< Object > joiningBlocksQueue2,
		                                  final AtomicLong foreignCounter,
		                                  final AtomicLong domesticCounter ) {
			this.joiningBlocksQueue1 = joiningBlocksQueue1;
			this.joiningBlocksQueue2 = joiningBlocksQueue2;
			this.foreignCounter = foreignCounter;
			this.domesticCounter = domesticCounter;
		}

		/**
		 * Takes at most one element ahead and blocks on take until it arrives. A pending element
		 * makes repeated calls return true without taking again. A stop mark sets that queue's
		 * flag and recurses, so it is never returned as an element. Example: queue 1 gives A,
		 * queue 2 gives its stop mark, queue 1 gives B and then its stop mark; the calls yield A,
		 * then B, and then false.
		 */
		@Override public boolean hasNext() {
			if ( lastElement == null ) {
				if ( !( firstExhausted && secondExhausted ) ) {
					try {
						if ( !firstExhausted && !secondExhausted ) {
							// counter 0 selects queue 1, counter 1 selects queue 2, counter 2
							// selects queue 1 again.
							final boolean useFirst = counter++ % 2 == 0;
							lastElement = useFirst ? joiningBlocksQueue1.take() : joiningBlocksQueue2.take();
							if ( lastElement == stopMark ) {
								if ( useFirst ) {
									firstExhausted = true;
								} else {
									secondExhausted = true;
								}
								lastElement = null;
								return hasNext();
							} else {
								if ( useFirst ) {
									domesticCounter.incrementAndGet();
								} else {
									foreignCounter.incrementAndGet();
								}
							}
						} else if ( firstExhausted ) {
							// Once queue 1 has ended, queue 2 is read until its own stop mark,
							// with no more alternation.
							lastElement = joiningBlocksQueue2.take();
							if ( lastElement == stopMark ) {
								secondExhausted = true;
								lastElement = null;
								return hasNext();
							} else {
								foreignCounter.incrementAndGet();
							}
						} else {
							lastElement = joiningBlocksQueue1.take();
							if ( lastElement == stopMark ) {
								firstExhausted = true;
								lastElement = null;
								return hasNext();
							} else {
								domesticCounter.incrementAndGet();
							}
						}
					} catch ( final InterruptedException e ) {
						throw new IllegalStateException( e );
					}
				}
			}

			// A pending element always comes from a live queue, so this is false only after both
			// stop marks have been taken.
			final boolean hasNext = !firstExhausted || !secondExhausted;

			if ( !hasNext ) {
				LOGGER.debug( "Totally zipped domestic {} and foreign {}", domesticCounter.get(), foreignCounter.get() );
			}

			return hasNext;
		}

		@Override public ByteBuffer next() {
			if ( !hasNext() ) {
				throw new NoSuchElementException();
			}

			// hasNext() has counted the element already.
			long i = domesticCounter.get();
			// Both counters are checked on every call, so a count resting on a multiple of 100000,
			// including 0, logs again until it moves.
			if ( i % 100000 == 0 ) {
				LOGGER.debug( "So far zipped domestic {}", i );
			}

			i = foreignCounter.get();
			if ( i % 100000 == 0 ) {
				LOGGER.debug( "So far zipped foreign {}", i );
			}

			try {
				return (ByteBuffer)lastElement;
			} finally {
				// Cleared only after the return value has been read, so the next hasNext takes a
				// fresh element.
				lastElement = null;
			}
		}

		@Override public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Each call builds an iterator with its own alternation state and exhaustion flags but with
	 * the shared queues and counters.
	 */
	private Iterator< ByteBuffer > join( final BlockingQueue< Object > joiningBlocksQueue1,
	                                               final BlockingQueue< Object > joiningBlocksQueue2,
	                                               final AtomicLong foreignCounter,
	                                               final AtomicLong domesticCounter ) throws Exception {
		return new ZippingByteBufferIterator( joiningBlocksQueue1, joiningBlocksQueue2, foreignCounter, domesticCounter );
	}

	/**
	 * Runs splitMucker. Each of its callbacks returns an iterator that pulls the records diverted
	 * by the primary run from diversionQueue and serializes them. failure is volatile so split()
	 * can read it on its own thread after join().
	 */
	private class DiversionThread extends Thread {
		private final BlockingQueue< Object > diversionQueue;
		private final Function< Mr.RecordOrValue, Iterator< ByteBuffer > > serializer;
		private volatile Exception failure;
		// Set once the stop mark is taken; iterators made for later blocks of the split haystack
		// then end at once instead of waiting for another stop mark.
		private boolean stopped;

		private class DiversionIterator implements Iterator< ByteBuffer > {

			/**
			 * Buffers of the record taken last; drained before another take.
			 */
			Iterator< ByteBuffer > bufferIterator;

			/**
			 * Returns buffers left from the current record first. Otherwise it blocks for the next
			 * queued object. The stop mark ends this iterator and sets stopped.
			 */
			@Override public boolean hasNext() {
				if ( bufferIterator != null && bufferIterator.hasNext() ) {
					return true;
				}
				if ( stopped ) {
					return false;
				}

				try {
					final Object o = diversionQueue.take();
					if ( o == stopMark ) {
						stopped = true;
						return false;
					}
					// split() puts only RecordOrValue records and stopMark on this queue, so the
					// cast holds for objects that are not the stop mark.
					bufferIterator = serializer.apply( (Mr.RecordOrValue)o );
					return true;
				} catch ( final InterruptedException e ) {
					throw new RuntimeException( e );
				}
			}

			@Override public ByteBuffer next() {
				if ( !hasNext() ) {
					throw new NoSuchElementException();
				}
				return bufferIterator.next();
			}

			@Override public void remove() {
				throw new UnsupportedOperationException();
			}
		}


		public DiversionThread( final BlockingQueue< Object > diversionQueue,
		                        final Function< Mr.RecordOrValue, Iterator< ByteBuffer > > serializer ) {

			this.diversionQueue = diversionQueue;
			this.serializer = serializer;
		}

		@Override public void run() {
			try {
				System.out.println( "Running secondary split mucker:" + splitMucker );
				// The input block is ignored; output comes only from records taken off the
				// diversion queue.
				splitMucker.muck( new Function< ByteBuffer, Iterator< ByteBuffer > >() {
					@Override public Iterator< ByteBuffer > apply( @Nullable final ByteBuffer input ) {
						return new DiversionIterator();
					}
				} );
			} catch ( final Exception e ) {
				// Stored before rethrowing because the rethrow stays on this thread; split()
				// rethrows it after join().
				failure = e;
				throw new RuntimeException( e );
			}
		}
	}

	/**
	 * Starts the diversion thread, then runs the primary mucker, then waits for the thread. A
	 * failure on either side is rethrown. Counters and serializer are shared with the callbacks
	 * for the whole run.
	 */
	public void split() throws Exception {
		final AtomicLong divertedCounter = new AtomicLong();
		final AtomicLong retainedCounter = new AtomicLong();

		final Function< ByteBuffer, Mr.RecordOrValue > deserializer = RecordOrValueHayStackPersistence.INSTANCE.newDeserializer();
		final Function< Mr.RecordOrValue, Iterator< ByteBuffer > > serializer = RecordOrValueHayStackPersistence.INSTANCE.newSerializer();
		final BlockingQueue< Object > diversionQueue = new SynchronousQueue<>();

		final DiversionThread diversionThread = new DiversionThread( diversionQueue, serializer );
		diversionThread.start();

		System.out.println( "Running primary split mucker:" + mucker );
		try {
			mucker.muck( new Function< ByteBuffer, Iterator< ByteBuffer > >() {
				 @Override public Iterator< ByteBuffer > apply( @Nullable final ByteBuffer input ) {
					 try {
						 return split(
								 input,
								 deserializer,
								 keyDeserializer,
								 serializer,
								 diversionQueue,
								 diversionThread,
								 partitionFunction,
								 modulo,
								 retainedPartition,
								 divertedCounter,
								 retainedCounter
						 );
					 } catch ( final Exception e ) {
						 throw new RuntimeException( e );
					 }
				 }
			 }
			);
		} catch ( final Exception e ) {
			// A failed primary run never queues the stop mark, so the split run is interrupted
			// and fails too.
			diversionThread.interrupt();
			throw e;
		} finally {
			// The split haystack is complete only when the split mucker has finished too.
			diversionThread.join();
		}
		// Reached only when the primary run succeeded, so a diversion-side failure is reported
		// here instead.
		if ( diversionThread.failure != null ) {
			throw diversionThread.failure;
		}
	}

	/**
	 * A null block ends the diversion stream. A block that cannot be deserialized is logged and
	 * skipped without output. Otherwise the record's partition decides its route. Example: with
	 * retainedPartition 1, a record whose partition comes out as 1 is serialized into the primary
	 * output, and one whose partition is 3 goes to the diversion queue and yields null.
	 */
	private Iterator< ByteBuffer > split( @Nullable final ByteBuffer oldBuffer,
			final Function< ByteBuffer, Mr.RecordOrValue > deserializer,
			final Function< ByteString, ? > keyDeserializer,
			final Function< Mr.RecordOrValue, Iterator< ByteBuffer > > serializer,
			final BlockingQueue< Object > diversionQueue,
			final Thread diversionThread, final
			PartitionFunction< Object, Object, Integer > partitionFunction,
			final Integer modulo,
			final Integer retainedPartition,
			final AtomicLong divertedCounter,
			final AtomicLong retainedCounter ) throws Exception {

		if ( oldBuffer == null ) {
			// The stop mark goes through the same divert call as records, so the diversion
			// iterator ends only after every diverted record.
			Forker.divert( stopMark, diversionQueue, diversionThread );
			return null;
		}

		Mr.RecordOrValue rv = null;

		try {
			rv = deserializer.apply( oldBuffer );
		} catch ( final Exception e ) {
			LOGGER.warn( "Unable to deserialize block", e );
			return null;
		}
		if ( rv != null ) {

			//noinspection unchecked
			final Object key = keyDeserializer.apply( rv.getRecord().getKey() );
			@SuppressWarnings( "unchecked" ) final Integer partition = partitionFunction.getPartition( key, null, modulo );

			if ( partition.equals( retainedPartition ) ) {
				final long i = retainedCounter.incrementAndGet();
				if ( i % 100000 == 0 ) {
					LOGGER.debug( "So far retained {}", i );
				}
				return serializer.apply( rv );
			} else {
				// Diverted records produce no primary output. This blocks until the diversion
				// side takes the record.
				Forker.divert( rv, diversionQueue, diversionThread );
				final long i = divertedCounter.incrementAndGet();
				if ( i % 100000 == 0 ) {
					LOGGER.debug( "So far diverted {}", i );
				}
			}
		}
		return null;
	}

	/**
	 * Counts occurrences per key and writes nothing. Example: keys A, A, B give {A=2, B=1}, and
	 * the debug counter reaches 2, because it counts first sightings only.
	 */
	public Map< ByteString, Integer > read() throws Exception {

		final AtomicInteger counter = new AtomicInteger();

		final Function< ByteBuffer, Mr.RecordOrValue > deserializer = RecordOrValueHayStackPersistence.INSTANCE.newDeserializer();
		final Map< ByteString, Integer > prevalenceMap = Maps.newHashMap();
		mucker.muck( new Function< ByteBuffer, Iterator< ByteBuffer > >() {
			 @Override public Iterator< ByteBuffer > apply( @Nullable final ByteBuffer input ) {
				 return read( input, deserializer, counter, prevalenceMap );
			 }
		 }
		);
		return prevalenceMap;
	}


	/**
	 * Maps each old record's key to its value count; a key seen twice keeps the count of its last
	 * record.
	 */
	public Map< ByteString, Integer > convert() throws Exception {

		final AtomicInteger counter = new AtomicInteger();

		final Map< ByteString, Integer > prevalenceMap = Maps.newHashMap();

		final Function< ByteBuffer, Mr.Record > oldDeserializer = MRRecordHayStackPersistence.INSTANCE.newDeserializer();
		final Function< Mr.Record, Iterator< ByteBuffer > > newSerializer = new RecordToRecordOrValueFunction();

		mucker.muck( new Function< ByteBuffer, Iterator< ByteBuffer > >() {
			 @Override public Iterator< ByteBuffer > apply( @Nullable final ByteBuffer input ) {
				 return convert( input, counter, prevalenceMap, oldDeserializer, newSerializer );
			 }
		 }
		);
		return prevalenceMap;
	}


	/**
	 * Splits one record into one block per value. Only the first block carries the record,
	 * stripped to key and timestamp, together with its value; later blocks carry only their value.
	 * Example: values v1, v2, v3 give [record+v1], [v2], [v3]. A record with no values gives no
	 * blocks, so its key is not written at all.
	 */
	private static class RecordToRecordOrValueFunction implements Function< Mr.Record, Iterator< ByteBuffer > > {
		@Override public Iterator< ByteBuffer > apply( final Mr.Record record ) {
			// Values are left out so they are not repeated in the first block.
			final Mr.Record strippedRecord = Mr.Record.newBuilder().setKey( record.getKey() ).setTimestamp( record.getTimestamp() ).build();

			return Iterators.transform(
					record.getValuesList().iterator(),
					new Function< Mr.Value, ByteBuffer >() {
                        boolean first = true;

                        @Override
                        public ByteBuffer apply(final Mr.Value value) {

                            try {
                                return first
                                        ? Mr.RecordOrValue.newBuilder().setRecord(strippedRecord).setValue(value).build().toByteString().asReadOnlyByteBuffer()
                                        : Mr.RecordOrValue.newBuilder().setValue(value).build().toByteString().asReadOnlyByteBuffer();
                            } finally {
                                // Flipped only after the first block is built. The transform is
                                // lazy, so the flag follows the order in which blocks are pulled.
                                first = false;
                            }
                        }
                    }
			);
		}
	}

	/**
	 * forcedTrackNo is given to the deserializer. validator sees each record before it is counted.
	 * Serializers and size counters are created lazily, one per track number. The track sizes are
	 * printed once the mucker has finished.
	 */
	public Map< ByteString, Integer > verify( final Integer forcedTrackNo, final Function< Mr.RecordOrValue, Void > validator ) throws Exception {

		final AtomicInteger counter = new AtomicInteger();

		final Map< Integer, AtomicLong > trackSizesMap = Maps.newHashMap();
		final Map< Integer, Function< Mr.RecordOrValue, Iterator< ByteBuffer > > > trackSerializerMap = Maps.newHashMap();

		final Function< ByteBuffer, Mr.RecordOrValue > deserializer = RecordOrValueHayStackPersistence.INSTANCE.newDeserializer().forceTrack( forcedTrackNo );
		final Map< ByteString, Integer > prevalenceMap = Maps.newHashMap();
		mucker.muck( new Function< ByteBuffer, Iterator< ByteBuffer > >() {
			 @Override public Iterator< ByteBuffer > apply( @Nullable final ByteBuffer input ) {
				 return verify( input, deserializer, counter, prevalenceMap, trackSizesMap, trackSerializerMap, validator );
			 }
		 }
		);
		System.out.println( "Track sizes:" );
		System.out.println( trackSizesMap );
		return prevalenceMap;
	}

	private Iterator< ByteBuffer > convert( @Nullable final ByteBuffer oldBuffer,
									  final AtomicInteger counter,
									  final Map< ByteString, Integer > prevalenceMap,
									  final Function< ByteBuffer, Mr.Record > oldDeserializer,
									  final Function< Mr.Record, Iterator< ByteBuffer > > newSerializer ) {
		if ( oldBuffer == null ) {
			return null;
		}

		// A block the old deserializer returns null for is skipped and adds no map entry.
		final Mr.Record record = oldDeserializer.apply( oldBuffer );
		if ( record == null ) {
			return null;
		}

		final int prevalence = record.getValuesCount();
		prevalenceMap.put( record.getKey(), prevalence );

		final Iterator< ByteBuffer > newBuffers = newSerializer.apply( record );

		// Java evaluates the arguments even when debug is off, so counter advances once per
		// converted record either way.
		LOGGER.debug(
				"So far converted {}, last prevalence {}, read bytes {}, written bytes {}, read blocks {}, written blocks {}",
				counter.incrementAndGet(),
				prevalence,
				mucker.getBytesRead(),
				mucker.getBytesWritten(),
				mucker.getReadBlocksCounter(),
				mucker.getWrittenBlocksCounter()
		);

		return newBuffers;
	}


	private Iterator< ByteBuffer > verify( @Nullable final ByteBuffer oldBuffer,
									 final Function< ByteBuffer, Mr.RecordOrValue > deserializer,
									 final AtomicInteger counter,
									 final Map< ByteString, Integer > prevalenceMap,
									 final Map< Integer, AtomicLong > tracksSizeMap,
									 final Map< Integer, Function< Mr.RecordOrValue, Iterator< ByteBuffer > > > tracksSerializerMap,
									 final Function< Mr.RecordOrValue, Void > validator ) {
		if ( oldBuffer == null ) {
			return null;
		}

		final Mr.RecordOrValue record = deserializer.apply( oldBuffer );
		if ( record != null ) {
			validator.apply( record );

			// The lookup is kept so the debug counter below advances only for a key's first
			// record.
			final Integer prevalence = prevalenceMap.get( record.getRecord().getKey() );
			if ( prevalence == null ) {
				prevalenceMap.put( record.getRecord().getKey(), 1 );
			} else {
				prevalenceMap.put( record.getRecord().getKey(), prevalence + 1 );
			}

			// One serializer is cached per track and reused for all later records on that track.
			Function< Mr.RecordOrValue, Iterator< ByteBuffer > > serializer = tracksSerializerMap.get( record.getTrack() );
			if ( serializer == null ) {
				serializer = RecordOrValueHayStackPersistence.INSTANCE.newSerializer();
				tracksSerializerMap.put( record.getTrack(), serializer );
			}

			final Iterator< ByteBuffer > newBuffers = serializer.apply( record );

			if ( prevalence == null ) {
				LOGGER.debug(
						"So far verified {}",
						counter.incrementAndGet()
				);
			}

			// Unlike the prevalence count, this counts every record of a track, repeated keys
			// included.
			AtomicLong trackSizeCounter = tracksSizeMap.get( record.getTrack() );

			if ( trackSizeCounter == null ) {
				trackSizeCounter = new AtomicLong();
				tracksSizeMap.put( record.getTrack(), trackSizeCounter );
			}
			trackSizeCounter.incrementAndGet();

			return newBuffers;
		}
		return null;
	}

	private Iterator< ByteBuffer > read( @Nullable final ByteBuffer oldBuffer,
									 final Function< ByteBuffer, Mr.RecordOrValue > deserializer,
									 final AtomicInteger counter,
									 final Map< ByteString, Integer > prevalenceMap ) {
		if ( oldBuffer == null ) {
			return null;
		}

		// The record is deserialized only to count its key; the callback returns null in every
		// case.
		final Mr.RecordOrValue record = deserializer.apply( oldBuffer );
		if ( record != null ) {

			final Integer prevalence = prevalenceMap.get( record.getRecord().getKey() );

			if ( prevalence == null ) {
				prevalenceMap.put( record.getRecord().getKey(), 1 );
			} else {
				prevalenceMap.put( record.getRecord().getKey(), prevalence + 1 );
			}

			if ( prevalence == null ) {
				LOGGER.debug(
						"So far read {}",
						counter.incrementAndGet()
				);
			}

			return null;
		}
		return null;
	}
}
