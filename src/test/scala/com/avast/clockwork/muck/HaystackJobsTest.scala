/*
 * Tests the file mucker, which passes the live haystack's blocks through a block function and
 * writes the result into the other base, along with the forker, the chunked format converter and
 * the indexer built on muckers. Haystacks are written by hand as length-prefixed blocks read in
 * 64-byte pages, so block sizes decide where page boundaries fall. The block function is called
 * with null after the last block, and what it returns there decides how a run ends. Failure cases
 * check that the input stays live and that no stray files or writer threads are left.
 */
package com.avast.clockwork.muck

import java.io.{File, FileInputStream, IOException, ObjectInputStream}
import java.lang.management.ManagementFactory
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

import com.avast.clockwork.Wiring._
import com.avast.clockwork.proto.Mr
import com.avast.clockwork.util.{ByteStringSerializer, ConsistentHashPartitionFunction}
import com.google.common.base.Function
import com.google.protobuf.ByteString
import javax.management.ObjectName
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.Executable

import scala.jdk.CollectionConverters._

class HaystackJobsTest {

  /**
   * Each block is decoded, mapped and re-encoded as one read-only block; the end-of-input null
   * yields null.
   */
  private def mapBlocks(f: String => String) = new Function[ByteBuffer, java.util.Iterator[ByteBuffer]] {
    override def apply(block: ByteBuffer): java.util.Iterator[ByteBuffer] =
      if (block == null) null else Collections.singletonList(bytes(f(text(block))).asReadOnlyByteBuffer()).iterator()
  }

  /**
   * This block is 56 bytes, or 57 with its one-byte length prefix; after alpha's 6 bytes the
   * haystack reaches 63, so charlie's 8-byte block crosses the 64-byte page boundary.
   */
  private val long = "bravo-" + "x" * 50

  private def haystackIn(root: File): Unit =
    writeHaystack(new File(root, "hay"), Seq("alpha", long, "charlie").map(bytes(_).asReadOnlyByteBuffer()))

  /** Waits for the muckers' writer threads; true when every one has ended. */
  private def writerThreadsEnd(): Boolean = Thread.getAllStackTraces.keySet.asScala.filter(_.getName == "Mucking writer")
    .forall { writer => writer.join(10000); !writer.isAlive }

  /** Passes every block through, and ends the output with a block that cannot be written. */
  private val unwritableEnd = new Function[ByteBuffer, java.util.Iterator[ByteBuffer]] {
    override def apply(block: ByteBuffer): java.util.Iterator[ByteBuffer] =
      // At the end of input it returns an iterator that always reports a next block but throws
      // when asked for it, so the write side fails only after every real block has been handed on.
      if (block != null) Collections.singletonList(block).iterator() else new java.util.Iterator[ByteBuffer] {
        override def hasNext: Boolean = true
        override def next(): ByteBuffer = throw new IllegalStateException("disk full")
      }
  }

  @Test
  def muckRewritesTheHaystackIntoTheOtherBaseAndBacksUpTheInput(): Unit = {
    val (root1, root2) = (tempDir(), tempDir())
    haystackIn(root1)
    val mucker = fileMucker(root1, root2).initialize().getInstance()

    mucker.muck(mapBlocks(_.toUpperCase))

    assertEquals(List("ALPHA", long.toUpperCase, "CHARLIE"), readLast(root1, root2).map(text))
    // The live haystack has left root1, and only a backup remains there, named "hay." plus the
    // muck id; only the first 17 characters are compared because the name goes on past the id.
    assertEquals(List("hay." + mucker.getMuckId), root1.list().toList.map(_.take(17)))
    assertEquals(List("alpha", long, "charlie"),
      readBlocks(HaystackReader.createFromNewestBackup(root1.getPath, root2.getPath, "hay", 64)).map(text))

    // The second run writes back into root1, so the live haystack alternates between the two
    // bases.
    mucker.muck(mapBlocks(_.take(2)))
    assertEquals(List("AL", "BR", "CH"), readLast(root1, root2).map(text))
    assertTrue(new File(root1, "hay").exists())
  }

  @Test
  def aMuckerRestartedWithCreateHaystackMucksTheLiveHaystackInTheSecondBase(): Unit = {
    val (root1, root2) = (tempDir(), tempDir())
    haystackIn(root1)
    // This run leaves the uppercase haystack live in root2, where the restarted mucker, with
    // createHaystack also set, finds it.
    fileMucker(root1, root2, create = true).initialize().getInstance().muck(mapBlocks(_.toUpperCase))
    val restarted = fileMucker(root1, root2, create = true).initialize().getInstance()

    restarted.muck(mapBlocks(_.take(2)))

    assertEquals(List("AL", "BR", "CH"), readLast(root1, root2).map(text))
  }

  @Test
  def muckStartsFromTheNewestBackupWhenTheLiveHaystackIsGone(): Unit = {
    val (root1, root2) = (tempDir(), tempDir())
    haystackIn(root1)
    val mucker = fileMucker(root1, root2).initialize().getInstance()
    mucker.muck(mapBlocks(_.toUpperCase))
    // The pause keeps the two runs' backup timestamps apart.
    Thread.sleep(2)
    mucker.muck(mapBlocks(_.take(1)))
    assertTrue(new File(root1, "hay").delete())

    // Traced: run one left the original's backup in root1, and run two left the uppercase backup
    // in root2 with "A", "B", "C" live in root1. Once that live file is deleted, the newest backup
    // is the uppercase one.
    mucker.muck(mapBlocks(identity))

    assertEquals(List("ALPHA", long.toUpperCase, "CHARLIE"), readLast(root1, root2).map(text))

    // the timestamp after the muck id tells which backup is newest
    val (base1, base2) = (tempDir(), tempDir())
    assertTrue(new File(base1, "hay.1765000000000.1765000000009").createNewFile())
    assertTrue(new File(base2, "hay.1764000000000.1765000000010").createNewFile())
    // base2's file is newer by its trailing timestamp, 1765000000010 against 1765000000009, even
    // though its muck id is the smaller one.
    assertEquals(new File(base2, "hay.1764000000000.1765000000010"), FileMucker.getNewestBackupFile(base1, base2, "hay"))
  }

  @Test
  def muckRefusesALeftoverTemporaryFileAndAFailedRunKeepsItsInput(): Unit = {
    val (root1, root2) = (tempDir(), tempDir())
    haystackIn(root1)
    // The leftover "~hay" sits in root2, the base this run would write into.
    assertTrue(new File(root2, "~hay").createNewFile())
    val mucker = fileMucker(root1, root2).initialize().getInstance()
    assertThrows(classOf[IOException], () => mucker.muck(mapBlocks(identity)))
    assertEquals(List("alpha", long, "charlie"), readLast(root1, root2).map(text))

    val (failing1, failing2) = (tempDir(), tempDir())
    haystackIn(failing1)
    val failing = fileMucker(failing1, failing2).initialize().getInstance()
    // The exception from the middle block reaches the caller unchanged, and neither base keeps a
    // backup or temporary file afterwards.
    assertThrows(classOf[IllegalStateException], () => failing.muck(mapBlocks(s =>
      if (s == long) throw new IllegalStateException("broken block") else s)))

    assertEquals(List("alpha", long, "charlie"), readLast(failing1, failing2).map(text))
    assertEquals(List("hay"), failing1.list().toList ++ failing2.list().toList)
    assertTrue(writerThreadsEnd())

    // The end-of-input failure is tried with write-queue capacities 0 and 2, and the timeout fails
    // the test if a run blocks instead of throwing.
    for (capacity <- Seq(0, 2)) {
      val unwritable = fileMucker(failing1, failing2).writeQueueCapacity(capacity).initialize().getInstance()
      assertTimeoutPreemptively(Duration.ofSeconds(10), () => assertThrows(classOf[Exception], () => unwritable.muck(unwritableEnd)))
      assertEquals(List("hay"), failing1.list().toList ++ failing2.list().toList)
    }
  }

  @Test
  def aBlockStaysIntactWhileTheWriterLagsBehindTheReader(): Unit = {
    val (root1, root2) = (tempDir(), tempDir())
    // with 64-byte pages, reading the third block reloads the page that holds the second
    val blocks = List("alpha", long, "charlie-" + "y" * 50)
    writeHaystack(new File(root1, "hay"), blocks.map(bytes(_).asReadOnlyByteBuffer()))
    val applied = new AtomicInteger()
    // each block is handed on only once the reader has read the next one
    val lagging = new Function[ByteBuffer, java.util.Iterator[ByteBuffer]] {
      override def apply(block: ByteBuffer): java.util.Iterator[ByteBuffer] = {
        val n = applied.incrementAndGet()
        if (block == null) null else new java.util.Iterator[ByteBuffer] {
          private var given = false
          override def hasNext: Boolean = !given
          override def next(): ByteBuffer = {
            val deadline = System.currentTimeMillis() + 10000
            // It polls every millisecond. For charlie, n is 3 and the end-of-input null call
            // raises the count to 4, which releases it; the deadline only bounds a hang.
            while (applied.get() <= n && System.currentTimeMillis() < deadline) Thread.sleep(1)
            given = true
            block
          }
        }
      }
    }

    fileMucker(root1, root2).initialize().getInstance().muck(lagging)

    // The written blocks must equal the input even though the second was still waiting when its
    // page was reloaded.
    assertEquals(blocks, readLast(root1, root2).map(text))
  }

  @Test
  def theMuckersCountersOverJmxCountTheBlocksOfARun(): Unit = {
    val (root1, root2) = (tempDir(), tempDir())
    writeHaystack(new File(root1, "hay"), Seq("fives", "2!", "nine-byte").map(bytes(_).asReadOnlyByteBuffer()))
    fileMucker(root1, root2).initialize().getInstance().muck(mapBlocks(identity))
    val server = ManagementFactory.getPlatformMBeanServer
    // Earlier muckers in this JVM may have registered on the same platform server, so the bean
    // with the highest id is taken.
    val bean = server.queryNames(new ObjectName("com.avast.clockwork.muck:type=FileMucker,*"), null).asScala
      .maxBy(_.getKeyProperty("id").toLong)

    val counters = List("readBlocksCounter", "maxReadBlockSize", "writtenBlocksCounter", "bytesWritten")
    // The blocks are 5, 2 and 9 bytes, which gives 3 read, a largest block of 9, 3 written and 19
    // bytes written: 16 data bytes plus one length byte per block.
    assertEquals(List(3L, 9L, 3L, 19L), counters.map(server.getAttribute(bean, _)))
  }

  private def forker(source1: File, source2: File, forked1: File, forked2: File, diverted: String) = new ForkerBuilder()
    .sourceMucker(fileMucker(source1, source2))
    .forkedMucker(fileMucker(forked1, forked2, create = true))
    .set("retainFunction", new Function[Mr.RecordOrValue, java.lang.Boolean] {
      // Records with the diverted key are refused and go to the forked mucker.
      override def apply(rv: Mr.RecordOrValue): java.lang.Boolean = rv.getRecord.getKey.toStringUtf8 != diverted
    }).initialize()

  @Test
  def forkerDivertsTheRecordsThatTheRetainFunctionRefuses(): Unit = {
    val (source1, source2, forked1, forked2) = (tempDir(), tempDir(), tempDir(), tempDir())
    // k1's two values make two blocks, so the source holds four RecordOrValues on track 0.
    writeHaystack(new File(source1, "hay"), recordOrValueBlocks(0, record("k1", "a", "b"), record("k2", "c"), record("k3", "d")))

    forker(source1, source2, forked1, forked2, "k2").fork()

    assertEquals(List("0:k1=a", "0:k1=b", "0:k3=d"), readRecordOrValues(source1, source2))
    assertEquals(List("0:k2=c"), readRecordOrValues(forked1, forked2))

    // the forked haystack now has blocks, and the forked output holds what this run diverts
    assertTimeoutPreemptively(Duration.ofSeconds(10), (() => forker(source1, source2, forked1, forked2, "k3").fork()): Executable)
    assertEquals(List("0:k1=a", "0:k1=b"), readRecordOrValues(source1, source2))
    assertEquals(List("0:k3=d"), readRecordOrValues(forked1, forked2))
  }

  private def converter(mucker: FileMuckerBuilder, splitMucker: FileMuckerBuilder, joinMucker: FileMuckerBuilder) =
    new ChunkedFormatConverterBuilder().mucker(mucker).splitMucker(splitMucker).joinMucker(joinMucker)
      .set("keyDeserializer", ByteStringSerializer.INSTANCE)
      .set("partitionFunction", ConsistentHashPartitionFunction.INSTANCE)
      .modulo(2).retainedPartition(0).initialize()

  @Test
  def chunkedFormatConverterConvertsVerifiesSplitsJoinsAndReads(): Unit = {
    val Seq(main1, main2, split1, split2, join1, join2, out1, out2) = (1 to 8).map(_ => tempDir())
    // The records are written in the chunked form; convert turns them into one RecordOrValue per
    // value on track 0 and returns each key's value count.
    val chunked = new MRRecordHayStackPersistence(2).newSerializer()
    // the first key byte decides the partition: 'b' is partition 0, 'a' and 'c' partition 1
    writeHaystack(new File(main1, "hay"), Seq(record("a-key", "1", "2", "3"), record("b-key", "4"), record("c-key", "5", "6"))
      .flatMap(r => iterate(chunked.apply(r))))
    val first = converter(fileMucker(main1, main2), fileMucker(split1, split2, create = true), fileMucker(join1, join2, create = true))
    val counts = Map("a-key" -> 3, "b-key" -> 1, "c-key" -> 2)

    assertEquals(counts, first.convert().asScala.map { case (k, v) => k.toStringUtf8 -> v.intValue }.toMap)
    val all = List("0:a-key=1", "0:a-key=2", "0:a-key=3", "0:b-key=4", "0:c-key=5", "0:c-key=6")
    assertEquals(all, readRecordOrValues(main1, main2))

    val validated = new java.util.ArrayList[String]()
    // verify hands each RecordOrValue to the callback in haystack order and returns the same
    // counts.
    val verified = first.verify(null, new Function[Mr.RecordOrValue, Void] {
      override def apply(rv: Mr.RecordOrValue): Void = { validated.add(show(rv)); null }
    })
    assertEquals(counts, verified.asScala.map { case (k, v) => k.toStringUtf8 -> v.intValue }.toMap)
    assertEquals(all, validated.asScala.toList)
    assertEquals(all, readRecordOrValues(main1, main2))

    // split keeps the retained partition 0, which is b-key, in main and moves a-key and c-key into
    // the split haystack.
    first.split()
    assertEquals(List("0:b-key=4"), readRecordOrValues(main1, main2))
    assertEquals(all.filterNot(_.startsWith("0:b")), readRecordOrValues(split1, split2))

    // The roles shift: main's haystack becomes the join input, and a fresh output haystack
    // receives the join.
    val second = converter(fileMucker(out1, out2, create = true), fileMucker(split1, split2), fileMucker(main1, main2))
    // As the expected list shows, main's records come out on track 0 and the split records on
    // track 1.
    second.join(0, 1)
    assertEquals(List("0:b-key=4", "1:a-key=1", "1:a-key=2", "1:a-key=3", "1:c-key=5", "1:c-key=6"),
      readRecordOrValues(out1, out2))

    assertEquals(counts, second.read().asScala.map { case (k, v) => k.toStringUtf8 -> v.intValue }.toMap)
  }

  @Test
  def indexerWritesTheKeysAndOffsetsOfAJobWhenItEnds(): Unit = {
    val indexRoot = new File(tempDir(), "index/nested")
    val indexer = new MRRecordIndexerBuilder()
      .flusher(new FileIndexFlusherBuilder().indexRoot(indexRoot.getPath))
      .set("keyExtractor", new Function[ByteString, ByteString] {
        // Keeping only the first byte makes b2 and b3 share the index key "b".
        override def apply(key: ByteString): ByteString = key.substring(0, 1)
      }).initialize()
    val job = indexer.newJob("42")
    job.add(record("b2"), 20)
    job.add(record("a1"), 10)
    job.add(record("b3"), 30)

    job.end()

    val in = new ObjectInputStream(new FileInputStream(new File(indexRoot, "index.42")))
    val index = try in.readObject().asInstanceOf[java.util.TreeMap[ByteString, java.lang.Long]] finally in.close()
    // The index is a serialized TreeMap from extracted key to offset, and "b" holds 30, b3's
    // offset, not b2's 20.
    assertEquals(List("a" -> 10L, "b" -> 30L), index.asScala.toList.map { case (k, v) => k.toStringUtf8 -> v.longValue })
  }
}
