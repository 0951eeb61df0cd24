package com.avast.clockwork.muck

import java.io.{File, IOException}
import java.time.Duration
import java.util.concurrent.{ConcurrentLinkedQueue, CountDownLatch, ExecutionException, TimeUnit}

import com.avast.clockwork.Wiring._
import com.avast.clockwork.proto.Mr
import com.avast.clockwork.shuffle.{PassivatingSortedRecordsWriter, SynchronousRecordsWriter, TreeSetFactory}
import com.avast.clockwork.util.{ByteStringComparator, ByteStringSerializer, ConsistentHashPartitionFunction, DummyPartitioner}
import com.avast.clockwork.{Context, LimitedReducer, Mapper, SuspendableIterator}
import com.google.protobuf.ByteString
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class QueueDriverTest {

  private val identity = ByteStringSerializer.INSTANCE

  private def newQueue() = new PassivatingSortedRecordsWriter[ByteString, ByteString, Integer](identity, identity,
    identity, identity, ByteStringComparator.INSTANCE, new TreeSetFactory(ByteStringComparator.INSTANCE), new MemoryPartitionQueue)

  private def batch(entries: (String, String)*) = {
    val map = new java.util.TreeMap[ByteString, java.util.List[ByteString]](ByteStringComparator.INSTANCE)
    for ((key, values) <- entries.groupBy(_._1)) map.put(bytes(key), values.map(_._2).sorted.map(bytes).asJava)
    map
  }

  private def driver(root1: File, root2: File, queue: AnyRef, partitions: Seq[Int] = Seq(0, 1)): QueueDriverBuilder = {
    val builder = new QueueDriverBuilder().jobName("test").set("queue", queue).mucker(fileMucker(root1, root2, create = true))
      .set("keyComparator", ByteStringComparator.INSTANCE).set("valueComparator", ByteStringComparator.INSTANCE)
      .set("keyDeserializer", identity).set("valueDeserializer", identity)
      .set("keySerializer", identity).set("valueSerializer", identity)
      .set("keyMerger", SourcePreferredMerger.INSTANCE).set("valueMerger", SourcePreferredMerger.INSTANCE)
    partitions.foreach(builder.addToPartitions(_))
    builder
  }

  private def build(builder: QueueDriverBuilder) = builder.initialize().getInstance().asInstanceOf[QueueDriver[Mr.RecordOrValue]]

  private def track(n: Int, haystack: List[String]) = haystack.filter(_.startsWith(n + ":"))

  @Test
  def stepMergesTheQueuedBatchesIntoTheHaystackOneTrackPerPartition(): Unit = {
    val (root1, root2, queue) = (tempDir(), tempDir(), newQueue())
    val queueDriver = build(driver(root1, root2, queue))
    queue.write(0, batch("b" -> "2", "b" -> "1", "a" -> "1"), null)
    queue.write(0, batch("a" -> "0", "c" -> "3"), null)
    queue.write(1, batch("z" -> "9"), null)

    assertTrue(queueDriver.step() > 0)
    val first = readRecordOrValues(root1, root2)
    assertEquals(List("0:a=0", "0:a=1", "0:b=1", "0:b=2", "0:c=3"), track(0, first))
    assertEquals(List("1:z=9"), track(1, first))

    queue.write(0, batch("a" -> "1", "a" -> "5", "d" -> "4"), null)
    queueDriver.step()
    val second = readRecordOrValues(root1, root2)
    assertEquals(List("0:a=0", "0:a=1", "0:a=5", "0:b=1", "0:b=2", "0:c=3", "0:d=4"), track(0, second))
    assertEquals(List("1:z=9"), track(1, second))
  }

  @Test
  def premergeKeepsEveryPolledBatchWhenAnotherPartitionMergesFirst(): Unit = {
    val (root1, root2, queue) = (tempDir(), tempDir(), newQueue())
    // partition 0's first merge pauses until partition 1 has merged all its batches
    val partition0Merging = new CountDownLatch(1)
    val slowOnce: java.util.Comparator[ByteString] = (a, b) => {
      if (a.toStringUtf8 == "a" && partition0Merging.getCount > 0) { partition0Merging.countDown(); Thread.sleep(500) }
      else if (a.toStringUtf8 >= "x") partition0Merging.await(5, TimeUnit.SECONDS)
      ByteStringComparator.INSTANCE.compare(a, b)
    }
    val queueDriver = build(driver(root1, root2, queue).premergeFactor(2).set("keyComparator", slowOnce))
    for ((key, value) <- Seq("a" -> "1", "b" -> "2", "c" -> "3")) queue.write(0, batch(key -> value), null)
    for ((key, value) <- Seq("x" -> "1", "y" -> "2", "z" -> "3")) queue.write(1, batch(key -> value), null)

    queueDriver.step()

    assertEquals(List("0:a=1", "0:b=2", "0:c=3", "1:x=1", "1:y=2", "1:z=3"), readRecordOrValues(root1, root2).sorted)
  }

  @Test
  def anEqualKeyAndValueAreMergedByTheMergers(): Unit = {
    def rv(key: String, value: String) = Mr.RecordOrValue.newBuilder().setRecord(record(key))
      .setValue(Mr.Value.newBuilder().setData(bytes(value))).build()
    val firstLetter: java.util.Comparator[ByteString] = (a, b) => a.byteAt(0) - b.byteAt(0)
    def merge(valueMerger: ObjectMerger[_]) = {
      val merger = new PullMerger[ByteString, ByteString](identity, identity, ByteStringComparator.INSTANCE,
        SourcePreferredMerger.INSTANCE.asInstanceOf[ObjectMerger[ByteString]], identity, identity, firstLetter,
        valueMerger.asInstanceOf[ObjectMerger[ByteString]], 1)
      val base = List(rv("k", "a-old"), rv("k", "b"), rv("k", "c"), rv("m", "d"))
      val source = List(rv("k", "a-new"), rv("m", "e"))
      Merger.Utils.mergeTables(merger.newJob(base.iterator.asJava, 0), source.iterator.asJava).asScala.toList.map(show)
    }

    assertEquals(List("0:k=a-new", "0:k=b", "0:k=c", "0:m=d", "0:m=e"), merge(SourcePreferredMerger.INSTANCE))
    assertEquals(List("0:k=a-old", "0:k=b", "0:k=c", "0:m=d", "0:m=e"), merge(BasePreferredMerger.INSTANCE))

    // a record-only source and a record-only base entry with one key merge into a record-only entry
    val recordOnly = Mr.RecordOrValue.newBuilder().setRecord(record("k")).setTrack(0).build()
    val merger = new PullMerger[ByteString, ByteString](identity, identity, ByteStringComparator.INSTANCE,
      SourcePreferredMerger.INSTANCE.asInstanceOf[ObjectMerger[ByteString]], identity, identity,
      java.util.Comparator.nullsFirst(ByteStringComparator.INSTANCE), SourcePreferredMerger.INSTANCE.asInstanceOf[ObjectMerger[ByteString]], 1)
    assertEquals(List(recordOnly), Merger.Utils.mergeTables(merger.newJob(List(recordOnly).iterator.asJava, 0),
      List(recordOnly).iterator.asJava).asScala.toList)
  }

  @Test
  def moreInvalidBlocksThanAllowedFailTheStep(): Unit = {
    val (root1, root2, queue) = (tempDir(), tempDir(), newQueue())
    val invalid = bytes("\n\u0005").asReadOnlyByteBuffer()
    writeHaystack(new File(root1, "hay"), recordOrValueBlocks(0, record("a", "1")) ++ Seq(invalid, invalid.duplicate()))
    queue.write(0, batch("b" -> "2"), null)

    val error = assertThrows(classOf[RuntimeException], () => build(driver(root1, root2, queue).invalidRecordsAllowed(1)).step())
    assertEquals("Number of invalid records exceeded limit 1", error.getCause.getMessage)
    assertEquals(classOf[IOException], error.getCause.getClass)

    queue.write(0, batch("b" -> "2"), null)
    build(driver(root1, root2, queue).invalidRecordsAllowed(2)).step()
    assertEquals(List("0:a=1", "0:b=2"), readRecordOrValues(root1, root2))
  }

  @Test
  def runStepsUntilStopped(): Unit = {
    val (root1, root2, queue) = (tempDir(), tempDir(), newQueue())
    val queueDriver = build(driver(root1, root2, queue))
    val runner = new Thread(queueDriver)
    queue.write(1, batch("a" -> "1"), null)
    runner.start()
    while (queue.size(1) > 0) Thread.sleep(10)
    queue.write(1, batch("b" -> "2"), null)
    while (queue.size(1) > 0) Thread.sleep(10)

    queueDriver.stop()
    runner.join(10000)

    assertFalse(runner.isAlive)
    assertEquals(List("1:a=1", "1:b=2"), readRecordOrValues(root1, root2))
  }

  @Test
  def mapReduceOnMergeHandsEveryMergedRecordToThePartitioner(): Unit = {
    val (root1, root2, queue) = (tempDir(), tempDir(), newQueue())
    val received = new ConcurrentLinkedQueue[String]()
    val partitioner = new DummyPartitioner[String, String] {
      override def send(key: String, value: String, context: Context): Unit = received.add(key + "=" + value)
    }
    val mapper = new Mapper[Mr.Record, Mr.Value, String, String] {
      override protected def map(key: Mr.Record, value: Mr.Value, context: Context): Unit =
        emit(key.getKey.toStringUtf8, value.getData.toStringUtf8)
    }
    val reducer = new LimitedReducer[String, String, String, String](10) {
      override protected def reduce_(key: String, values: SuspendableIterator[String], context: Context): Unit =
        while (values.hasNext) emit(key, values.next())
    }
    val queueDriver = build(driver(root1, root2, queue).concurrency(2)
      .set("partitioner", partitioner).set("transformers", mapper).set("transformers", reducer))
    queue.write(0, batch("a" -> "1", "a" -> "2", "b" -> "3"), null)
    queue.write(1, batch("c" -> "4"), null)

    queueDriver.step()

    assertEquals(List("a=1", "a=2", "b=3", "c=4"), received.asScala.toList.sorted)
    assertEquals(List("0:a=1", "0:a=2", "0:b=3", "1:c=4"), readRecordOrValues(root1, root2).sorted)
  }

  @Test
  def compactizerMergesThePartsOfALevelInPairs(): Unit = {
    val (suiteRoot, otherRoot) = (tempDir(), tempDir())
    writeHaystack(new File(suiteRoot, "part-a/hay"), recordOrValueBlocks(0, record("k1", "1"), record("k3", "3")))
    writeHaystack(new File(suiteRoot, "part-b/hay"), recordOrValueBlocks(0, record("k2", "2"), record("k3", "3"), record("k4", "4")))
    val drivers = (folder: File) => build(driver(folder, new File(otherRoot, folder.getName), newQueue(), Seq(0)))
    val folders = (muckerDriver: MuckerDriver[Mr.RecordOrValue]) => {
      val roots = muckerDriver.asInstanceOf[QueueDriver[_]].getMucker.asInstanceOf[FileMucker].getHayFilesRoots
      (roots(0), roots(1))
    }

    new Compactizer(new CompactableDriverManagerFS[Mr.RecordOrValue]("part", suiteRoot, drivers, folders)).run()

    val (kept, absorbed) = suiteRoot.list().toList.partition(_.endsWith("$1"))
    assertEquals(Set("part-a", "part-b"), (kept.map(_.stripSuffix("$1")) ++ absorbed.map(_.stripSuffix("!"))).toSet)
    assertEquals((kept ++ absorbed).toSet, otherRoot.list().toSet)
    assertEquals(List("0:k1=1", "0:k2=2", "0:k3=3", "0:k4=4"),
      readRecordOrValues(new File(suiteRoot, kept.head), new File(otherRoot, kept.head)))
  }

  @Test
  def aPartThatCannotBeReadFailsTheCompactionInsteadOfWaitingForIt(): Unit = {
    val (main1, main2, other1, other2) = (tempDir(), tempDir(), tempDir(), tempDir())
    writeHaystack(new File(main1, "hay"), recordOrValueBlocks(0, record("k1", "1")))
    writeHaystack(new File(other1, "hay"), bytes("\n\u0005").asReadOnlyByteBuffer() +: recordOrValueBlocks(0, record("k2", "2")))
    val compactizer = new Compactizer(new SinglePairManager(build(driver(main1, main2, newQueue(), Seq(0))),
      build(driver(other1, other2, newQueue(), Seq(0)))))

    assertTimeoutPreemptively(Duration.ofSeconds(10), () => assertThrows(classOf[ExecutionException], () => compactizer.run()))
    assertEquals(List("0:k1=1"), readRecordOrValues(main1, main2))
  }

  @Test
  def singlePairManagerMergesTheFilteredTrackOfTheSecondDriverIntoTheFirst(): Unit = {
    val (main1, main2, other1, other2) = (tempDir(), tempDir(), tempDir(), tempDir())
    // the first key byte decides the partition: 'b' is partition 0, 'a' and 'c' partition 1
    writeHaystack(new File(main1, "hay"), recordOrValueBlocks(0, record("b-key1", "1")))
    writeHaystack(new File(other1, "hay"), recordOrValueBlocks(0, record("a-key", "2"), record("b-key2", "3"), record("c-key", "4")))
    val mainDriver = build(driver(main1, main2, newQueue(), Seq(0)))
    val otherDriver = new MuckerDriverWrapperBuilder().mucker(fileMucker(other1, other2))
      .set("hayStackPersistence", RecordOrValueHayStackPersistence.INSTANCE)
      .addToDefaultQueueDescs(new QueueDescBuilder().track(0).trackFilter(new TrackFilterBuilder()
        .set("partitionFunction", ConsistentHashPartitionFunction.INSTANCE).set("keyDeserializer", identity)
        .modulo(2).expectedPartition(0)))
      .initialize().asInstanceOf[MuckerDriver[Mr.RecordOrValue]]

    new Compactizer(new SinglePairManager(mainDriver, otherDriver)).run()

    assertEquals(List("0:b-key1=1", "0:b-key2=3"), readRecordOrValues(main1, main2))
  }

  @Test
  def queueDriverSuiteStepsEachDriverUntilAStepWritesEnough(): Unit = {
    val (root1, root2) = (tempDir(), tempDir())
    val writer = new SynchronousRecordsWriterBuilder().set("keySerializer", identity).set("valueSerializer", identity)
      .initialize().asInstanceOf[SynchronousRecordsWriter[ByteString, ByteString, Integer]]
    new Thread(() => {
      writer.write(0, batch("a" -> "1"), null)
      writer.write(0, batch((1 to 10).map(i => "b" -> ("value-" + i)): _*), null)
    }).start()
    var generated = List[String]()
    val suite = new QueueDriverSuite[Mr.RecordOrValue](serial => {
      generated = serial :: generated
      if (generated.size > 1) throw new IllegalStateException("no more drivers")
      build(driver(root1, root2, writer, Seq(0)).premergeFactor(0))
    }, 50)

    assertThrows(classOf[IllegalStateException], () => suite.run())

    assertEquals(2, generated.size)
    assertEquals(11, readRecordOrValues(root1, root2).size)
  }
}
