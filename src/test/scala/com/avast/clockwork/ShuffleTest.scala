package com.avast.clockwork

import java.util.Comparator
import java.util.concurrent.{ConcurrentLinkedQueue, CyclicBarrier, TimeUnit}

import com.avast.clockwork.Wiring._
import com.avast.clockwork.shuffle.SynchronousRecordsWriter
import com.avast.clockwork.util.{IntPartFunction, IntegerDeserializer, IntegerSerializer, ValueLinkedListFactory}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class ShuffleTest {

  @Test
  def synchronousPartitionerShufflesEveryMaxRecordCountRecordsAndAtClose(): Unit = {
    val writer = new SynchronousRecordsWriterBuilder()
      .set("keySerializer", IntegerSerializer.INSTANCE).set("valueSerializer", IntegerSerializer.INSTANCE)
      .initialize().asInstanceOf[SynchronousRecordsWriter[Integer, Integer, Integer]]
    val partitioner = new SynchronousPartitionerBuilder()
      .set("partitionFunction", new IntPartFunction[Integer]).addToPartitionList(0).addToPartitionList(1).modulo(2)
      .set("keyComparator", Comparator.naturalOrder[Integer]()).set("valueCollectionFactory", ValueLinkedListFactory.INSTANCE)
      .set("recordsWriter", writer).maxRecordCount(4)
      .initialize().getInstance().asInstanceOf[Partitioner[Integer, Integer]]
    val polled = (0 to 1).map(_ => new ConcurrentLinkedQueue[String]())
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

    assertEquals(List("0:2=20,8=80", "1:"), polled(0).asScala.toList)
    assertEquals(List("0:1=10,5=50", "1:3=30"), polled(1).asScala.toList)
  }

  @Test
  def concurrentExecutorRunsEveryTaskOnItsOwnThreadAndWaitsForThemAll(): Unit = {
    val barrier = new CyclicBarrier(3)
    val finished = new ConcurrentLinkedQueue[String]()
    val task: Runnable = () => {
      barrier.await(10, TimeUnit.SECONDS)
      finished.add(Thread.currentThread().getName)
    }
    val executor = new ConcurrentExecutorBuilder().set("tasks", task).set("tasks", task).set("tasks", task)
      .threadName("worker-").initialize()

    executor.run()

    assertEquals(Set("worker-0", "worker-1", "worker-2"), finished.asScala.toSet)
  }
}
