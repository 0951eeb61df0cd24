/*
 * Tests the synchronous partitioner and the concurrent executor built with the Wiring module. Keys
 * are Integers partitioned by IntPartFunction modulo 2, and the assertions show even keys landing
 * in partition 0 and odd keys in partition 1. ListingWriter records or breaks single partition
 * writes where a test needs to observe them.
 */
package com.avast.clockwork

import java.io.IOException
import java.util.Comparator
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.{ConcurrentLinkedQueue, CyclicBarrier, TimeUnit}

import com.avast.clockwork.Wiring._
import com.avast.clockwork.proto.Mr
import com.avast.clockwork.shuffle.{SortedRecordsWriter, SynchronousRecordsWriter}
import com.avast.clockwork.util.{IntPartFunction, IntegerDeserializer, IntegerSerializer, ValueLinkedListFactory}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class ShuffleTest {

  /**
   * It uses partitions 0 and 1, natural Integer key order and linked-list value collections, and
   * maxRecordCount sets how many sends trigger a shuffle.
   */
  private def synchronousPartitioner(writer: SortedRecordsWriter[Integer, Integer, Integer], maxRecordCount: Int) =
    new SynchronousPartitionerBuilder()
      .set("partitionFunction", new IntPartFunction[Integer]).addToPartitionList(0).addToPartitionList(1).modulo(2)
      .set("keyComparator", Comparator.naturalOrder[Integer]()).set("valueCollectionFactory", ValueLinkedListFactory.INSTANCE)
      .set("recordsWriter", writer).maxRecordCount(maxRecordCount)
      .initialize().getInstance().asInstanceOf[SynchronousPartitioner[Integer, Integer, Integer]]

  /** Records each written batch as "partition:keys", failing once for partition 0 if told to. */
  private class ListingWriter(failFirstOfPartition0: Boolean) extends SortedRecordsWriter[Integer, Integer, Integer] {
    val written = new ConcurrentLinkedQueue[String]()
    private val failing = new AtomicBoolean(failFirstOfPartition0)

    override def write(partition: Integer, sortedRecords: java.util.TreeMap[Integer, _ <: java.lang.Iterable[Integer]],
                       batchMetadata: Mr.BatchMetadata): Mr.SortedRecordsResponse = {
      // getAndSet(false) makes only the first write to partition 0 throw, and every later write
      // passes.
      if (partition == 0 && failing.getAndSet(false)) throw new IOException("disk full")
      // Only keys are recorded, ascending as the TreeMap orders them, so an empty batch shows as
      // "1:".
      written.add(partition + ":" + sortedRecords.keySet.asScala.mkString(","))
      Mr.SortedRecordsResponse.getDefaultInstance
    }
  }

  @Test
  def synchronousPartitionerShufflesEveryMaxRecordCountRecordsAndAtClose(): Unit = {
    val writer = new SynchronousRecordsWriterBuilder()
      .set("keySerializer", IntegerSerializer.INSTANCE).set("valueSerializer", IntegerSerializer.INSTANCE)
      .initialize().asInstanceOf[SynchronousRecordsWriter[Integer, Integer, Integer]]
    val partitioner = synchronousPartitioner(writer, 4)
    val polled = (0 to 1).map(_ => new ConcurrentLinkedQueue[String]())
    // Each poller takes two batches from its partition, one for each expected shuffle.
    val pollers = (0 to 1).map(partition => new Thread(() => for (_ <- 1 to 2) {
      val batch = writer.poll(partition)
      polled(partition).add(batch.getMetadata.getBatchSerial + ":" + batch.getRecordsList.asScala.map(r =>
        IntegerDeserializer.INSTANCE.apply(r.getKey) + "=" + IntegerDeserializer.INSTANCE.apply(r.getValues(0).getData)).mkString(","))
    }))
    pollers.foreach(_.start())

    for ((key, value) <- Seq(5 -> 50, 2 -> 20, 8 -> 80, 1 -> 10, 3 -> 30)) {
      partitioner.send(key, value, null)
    }
    partitioner.close()
    pollers.foreach(_.join(10000))

    // Traced: the fourth send (keys 5, 2, 8, 1) reaches maxRecordCount 4 and shuffles batch 0,
    // giving partition 0 keys 2 and 8 and partition 1 keys 1 and 5, each sorted. Close then
    // shuffles batch 1 holding only key 3, and partition 0 still gets an empty batch.
    assertEquals(List("0:2=20,8=80", "1:"), polled(0).asScala.toList)
    assertEquals(List("0:1=10,5=50", "1:3=30"), polled(1).asScala.toList)
  }

  @Test
  def concurrentExecutorRunsEveryTaskOnItsOwnThreadAndWaitsForThemAll(): Unit = {
    // Each task waits until all three have reached the barrier, so the test passes only if the
    // tasks run at the same time; otherwise the 10 second await throws.
    val barrier = new CyclicBarrier(3)
    val finished = new ConcurrentLinkedQueue[String]()
    val task: Runnable = () => {
      barrier.await(10, TimeUnit.SECONDS)
      finished.add(Thread.currentThread().getName)
    }
    // Setting "tasks" three times adds three tasks, and the names asserted below are the prefix
    // plus an index counted from 0.
    val executor = new ConcurrentExecutorBuilder().set("tasks", task).set("tasks", task).set("tasks", task)
      .threadName("worker-").initialize()

    executor.run()

    assertEquals(Set("worker-0", "worker-1", "worker-2"), finished.asScala.toSet)
  }
  @Test
  def aPartitionThatCannotBeWrittenFailsTheShuffleAndKeepsItsRecordsForTheNext(): Unit = {
    val writer = new ListingWriter(true)
    val partitioner = synchronousPartitioner(writer, 100)
    partitioner.send(2, 20, null)
    partitioner.send(1, 10, null)

    // Key 2 goes to partition 0, whose first write throws, yet partition 1's write of key 1 still
    // happens.
    assertThrows(classOf[IOException], () => partitioner.close())
    assertEquals(List("1:1"), writer.written.asScala.toList)

    // The second close writes key 2 again for partition 0 and an empty batch for partition 1,
    // compared as a set because the order of partitions isn't asserted.
    partitioner.close()
    assertEquals(Set("1:1", "0:2", "1:"), writer.written.asScala.toSet)
  }

  @Test
  def aBatchContextsDescriptorStaysInItsShuffleRoundUntilItIsPersisted(): Unit = {
    val partitioner = synchronousPartitioner(new ListingWriter(false), 100)
    val context = new DumperBatchContext("dumper")
    context.setCurrentBatchDescriptor(7)
    // Key 3 is odd, so descriptor 7 is tracked under partition 1 in shuffle round 0.
    partitioner.send(3, 30, context)
    partitioner.close()

    val rounds = partitioner.batchRounds.get(1)
    assertEquals(List(7L), rounds.get(0L).asScala.toList.map(_.getBatchSerial))
    // Once the descriptor reports partition 1 persisted, the next close drops that round.
    context.getCurrentBatchDescriptor.asInstanceOf[BatchDescriptor[Integer]].partiallyPersisted(1)
    partitioner.close()
    assertTrue(rounds.isEmpty)
  }
}
