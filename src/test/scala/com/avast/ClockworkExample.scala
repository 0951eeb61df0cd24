/*
 * Four string pairs go through a two-partition partitioner into an in-process records writer, and
 * a queue driver merges what that writer holds into a haystack kept under two base directories.
 * The same writer is the partitioner's recordsWriter and the driver's queue, and it is the only
 * link between the two sides. The partitioner's close is started on its own thread before
 * driver.step and joined after it, so the final flush and the driver's step overlap instead of
 * running one after the other.
 */
package com.avast

import java.io.File
import java.nio.ByteBuffer

import com.avast.clockwork.Partitioner
import com.avast.clockwork.muck.{HaystackReader, RecordOrValueHayStackPersistence, SourcePreferredMerger}
import com.avast.clockwork.shuffle.TreeSetFactory
import com.avast.clockwork.util.{ByteStringComparator, ByteStringSerializer, ConsistentHashPartitionFunction}
import com.google.common.base.Function
import com.google.protobuf.ByteString

/**
 * Wires a haystack, a synchronous shuffle and a queue driver with the module's builders, sends a
 * few pairs through the partitioner and prints what the driver merged into the haystack.
 */
object ClockworkExample extends ClockworkModule {

  def main(args: Array[String]): Unit = {
    // The millisecond suffix gives each run a fresh directory under target.
    val root = new File("target/example-" + System.currentTimeMillis())
    val (root1, root2) = (new File(root, "1").getPath, new File(root, "2").getPath)
    // It uses the same ByteString serializer that the driver below is given as its key and value
    // deserializer.
    val writer = new SynchronousRecordsWriterBuilder()
      .set("keySerializer", ByteStringSerializer.INSTANCE).set("valueSerializer", ByteStringSerializer.INSTANCE)
      .initialize()
    // With maxRecordCount at 1000, the four pairs sent below stay buffered until close.
    val partitioner = new SynchronousPartitionerBuilder()
      .set("partitionFunction", ConsistentHashPartitionFunction.INSTANCE)
      .addToPartitionList(0).addToPartitionList(1).modulo(2)
      .set("keyComparator", ByteStringComparator.INSTANCE)
      .set("valueCollectionFactory", new TreeSetFactory(ByteStringComparator.INSTANCE))
      .set("recordsWriter", writer).maxRecordCount(1000)
      .initialize().getInstance().asInstanceOf[Partitioner[ByteString, ByteString]]
    val driver = new QueueDriverBuilder().jobName("example").addToPartitions(0).addToPartitions(1).set("queue", writer)
      .mucker(new FileMuckerBuilder().hayFilesRoot1(root1).hayFilesRoot2(root2).hayFileName("haystack")
        .createHaystack(true).readerPageSize(1 << 16))
      .set("keyComparator", ByteStringComparator.INSTANCE).set("valueComparator", ByteStringComparator.INSTANCE)
      .set("keyDeserializer", ByteStringSerializer.INSTANCE).set("valueDeserializer", ByteStringSerializer.INSTANCE)
      .set("keySerializer", ByteStringSerializer.INSTANCE).set("valueSerializer", ByteStringSerializer.INSTANCE)
      .set("keyMerger", SourcePreferredMerger.INSTANCE).set("valueMerger", SourcePreferredMerger.INSTANCE)
      .premergeFactor(0).initialize().getInstance()

    // "apple" comes twice, and both of its values are kept because red and green differ under the
    // value set's ByteString comparator.
    for ((key, value) <- Seq("apple" -> "red", "banana" -> "yellow", "cherry" -> "dark red", "apple" -> "green")) {
      // A null context sends the pair without a batch context.
      partitioner.send(ByteString.copyFromUtf8(key), ByteString.copyFromUtf8(value), null)
    }
    val closing = new Thread(() => partitioner.close())
    closing.start()
    driver.step()
    closing.join()

    val deserializer = RecordOrValueHayStackPersistence.INSTANCE.newDeserializer()
    // The page size, 1 << 16 or 65536 bytes, matches the mucker's readerPageSize, and null blocks
    // are skipped.
    HaystackReader.createFromLast(root1, root2, "haystack", 1 << 16).read(new Function[ByteBuffer, java.lang.Boolean] {
      override def apply(block: ByteBuffer): java.lang.Boolean = {
        if (block != null) {
          val rv = deserializer.apply(block)
          println("partition " + rv.getTrack + ": " + rv.getRecord.getKey.toStringUtf8 + " = " + rv.getValue.getData.toStringUtf8)
        }
        true
      }
    })
  }
}
