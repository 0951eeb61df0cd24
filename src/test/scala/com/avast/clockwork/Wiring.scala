/*
 * Builds temporary roots and a mucker whose haystack file is "hay" read in 64-byte pages, writes
 * raw haystacks as length-prefixed blocks, and reads them back as copied buffers, text or
 * "track:key=value" lines. fileMucker and readLast use the same file name and page size, so a test
 * can read what a mucker left.
 */
package com.avast.clockwork

import java.io.{File, FileOutputStream}
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.concurrent.{ConcurrentHashMap, ConcurrentLinkedQueue}

import com.avast.ClockworkModule
import com.avast.clockwork.muck.{HaystackReader, RecordOrValueHayStackPersistence}
import com.avast.clockwork.proto.Mr
import com.avast.clockwork.shuffle.PartitionQueue
import com.avast.clockwork.util.VarInts
import com.google.common.base.Function
import com.google.protobuf.ByteString

import scala.collection.mutable.ListBuffer

/**
 * The module the tests wire their pieces with, and helpers to write and read haystacks.
 */
object Wiring extends ClockworkModule {

  def tempDir(): File = Files.createTempDirectory("clockwork").toFile

  def bytes(s: String): ByteString = ByteString.copyFromUtf8(s)

  def fileMucker(root1: File, root2: File, create: Boolean = false): FileMuckerBuilder =
    // A 64-byte page is small enough for the tests' longer blocks to cross page boundaries.
    new FileMuckerBuilder().hayFilesRoot1(root1.getPath).hayFilesRoot2(root2.getPath).hayFileName("hay")
      .createHaystack(create).readerPageSize(64)

  def writeHaystack(file: File, blocks: Seq[ByteBuffer]): Unit = {
    file.getParentFile.mkdirs()
    val out = new FileOutputStream(file)
    try blocks.foreach { block =>
      // Each block is its remaining byte count as a varint followed by its bytes; the stream and
      // its channel share one file position, so prefix and body stay in order.
      out.write(VarInts.encode(block.remaining()))
      out.getChannel.write(block)
    } finally out.close()
  }

  def record(key: String, values: String*): Mr.Record =
    Mr.Record.newBuilder().setKey(bytes(key)).addAllValues(
      java.util.Arrays.asList(values.map(v => Mr.Value.newBuilder().setData(bytes(v)).build()): _*)).build()

  /** RecordOrValue blocks: one per value, each on the given track. */
  def recordOrValueBlocks(track: Int, records: Mr.Record*): Seq[ByteBuffer] = {
    val serializer = RecordOrValueHayStackPersistence.INSTANCE.newSerializer()
    // Each value becomes one RecordOrValue made of the record with its values cleared plus that
    // single value, so record("a", "1", "2") gives two; every block the serializer's iterator
    // yields is kept in order.
    for (r <- records; v <- 0 until r.getValuesCount;
         block <- iterate(serializer.apply(Mr.RecordOrValue.newBuilder().setTrack(track)
           .setRecord(r.toBuilder.clearValues()).setValue(r.getValues(v)).build()))) yield block
  }

  def iterate[T](it: java.util.Iterator[T]): List[T] = {
    val out = ListBuffer[T]()
    while (it.hasNext) out += it.next()
    out.toList
  }

  def readBlocks(reader: HaystackReader): List[ByteBuffer] = {
    val blocks = ListBuffer[ByteBuffer]()
    reader.read(new Function[ByteBuffer, java.lang.Boolean] {
      override def apply(block: ByteBuffer): java.lang.Boolean = {
        if (block != null) {
          // Copying into a separate array keeps the listed buffers independent of the reader's
          // buffer after the callback returns.
          val copy = new Array[Byte](block.remaining())
          block.get(copy)
          blocks += ByteBuffer.wrap(copy)
        }
        true
      }
    })
    blocks.toList
  }

  def readLast(root1: File, root2: File): List[ByteBuffer] =
    readBlocks(HaystackReader.createFromLast(root1.getPath, root2.getPath, "hay", 64))

  /** The haystack's RecordOrValues as "track:key=value" in haystack order. */
  def readRecordOrValues(root1: File, root2: File): List[String] = {
    val deserializer = RecordOrValueHayStackPersistence.INSTANCE.newDeserializer()
    readLast(root1, root2).map(deserializer.apply).map(show)
  }

  def show(rv: Mr.RecordOrValue): String =
    rv.getTrack + ":" + rv.getRecord.getKey.toStringUtf8 + "=" + rv.getValue.getData.toStringUtf8

  /**
   * duplicate() leaves the caller's position untouched, so the same block can be turned into text
   * more than once.
   */
  def text(block: ByteBuffer): String = ByteString.copyFrom(block.duplicate()).toStringUtf8

  /** A partition queue that holds what is put into it and polls null when a partition is empty. */
  class MemoryPartitionQueue extends PartitionQueue[Integer, Array[Byte]] {
    /**
     * Queues are created on first use per partition key, so put, poll or size on an unseen
     * partition starts an empty queue.
     */
    private val queues = new ConcurrentHashMap[Any, ConcurrentLinkedQueue[Array[Byte]]]()

    private def queue(partition: Any) = queues.computeIfAbsent(partition, _ => new ConcurrentLinkedQueue[Array[Byte]]())

    override def put(partition: Integer, data: Array[Byte]): Unit = queue(partition).add(data)

    /**
     * ConcurrentLinkedQueue.poll returns null when the partition's queue is empty.
     */
    override def poll(partition: Integer): Array[Byte] = queue(partition).poll()

    override def size(partition: Integer): Int = queue(partition).size

    /**
     * swallow ignores its partition.
     */
    override def swallow(partition: Any): Unit = ()
  }

}
