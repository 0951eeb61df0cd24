/*
 * Declares, for each of a set of Clockwork components, a configuration builder, a factory method
 * and a lazily created instance, all mixed into a SyringeModule. Every component follows one
 * pattern. A companion object fixes the instance type and the default class. The builder class
 * offers chainable setters that each hand a by-name value to inject under a fixed property name.
 * newX starts a fresh builder and calls initialize(), and a lazy val wraps one such result in
 * __sm__. Components are linked by passing other Builder values into setters, such as a queue
 * driver's partitioner or a writer's wrapped writer.
 */
package com.avast

import com.avast.clockwork.Partitioner
import com.avast.clockwork.SynchronousPartitionerProvider
import com.avast.clockwork.muck.ChunkedFormatConverter
import com.avast.clockwork.muck.FileIndexFlusher
import com.avast.clockwork.muck.FileMucker
import com.avast.clockwork.muck.FileMuckerProvider
import com.avast.clockwork.muck.Forker
import com.avast.clockwork.muck.MRRecordIndexer
import com.avast.clockwork.muck.MuckerDriverWrapper
import com.avast.clockwork.muck.QueueDesc
import com.avast.clockwork.muck.QueueDriver
import com.avast.clockwork.muck.QueueDriverProvider
import com.avast.clockwork.muck.TrackFilterImpl
import com.avast.clockwork.shuffle.SynchronizedSortedRecordsWriter
import com.avast.clockwork.shuffle.SynchronousRecordsWriter
import com.avast.clockwork.util.ConcurrentExecutor
import com.avast.clockwork.util.DummyPartitioner
import com.avast.syringe.Provider
import com.avast.syringe.config.perspective.{Builder, SyringeModule, JMXRegistry}

//noinspection ConvertExpressionToSAM,ScalaUnusedSymbol,ScalaUnnecessaryParentheses
trait ClockworkModule extends SyringeModule {

  /**
   * Companion of the builder class below: instanceType is the builder's type parameter and
   * instanceClass is the class the no-argument constructor passes on. Because it sits inside a
   * trait, each module instance gets its own copy.
   */
  object ConcurrentExecutorBuilder {
    type instanceType = ConcurrentExecutor
    val instanceClass = classOf[ConcurrentExecutor]
  }

  /**
   * The primary constructor takes any Class[_], with no compile-time link to instanceType, so a
   * caller may pass another class; the JMXRegistry mix-in is typed on the same instanceType.
   */
  class ConcurrentExecutorBuilder(instanceClass: Class[_])
    extends SyringeBuilder[ConcurrentExecutorBuilder.instanceType](instanceClass)
    with JMXRegistry[ConcurrentExecutorBuilder.instanceType] {

    /**
     * Auxiliary constructor used by newConcurrentExecutor: new ConcurrentExecutorBuilder() is the
     * same as passing classOf[ConcurrentExecutor].
     */
    def this() {
      this(ConcurrentExecutorBuilder.instanceClass)
    }

    /**
     * Generic setter for any property name, with no typed shortcut; the name string is not checked
     * here. The by-name value is passed on to inject as written, so when it is evaluated depends
     * on inject. Returning this.type keeps chained calls on the concrete builder type.
     */
    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

    /**
     * Injects under the key "tasks" each time it is called; whether repeated calls build up a list
     * or replace each other is decided by inject, not here.
     */
    def addToTasks(value: => Builder[_]): this.type = inject("tasks", value)

    def threadName(value: => String): this.type = inject("threadName", value)

  }

  /**
   * A def, so each call creates a new builder and a new initialize() result. Callers that need a
   * separate instance use this rather than the shared lazy val.
   */
  def newConcurrentExecutor = new ConcurrentExecutorBuilder().initialize()

  /**
   * Evaluated on first access only, once per module instance; if newConcurrentExecutor or __sm__
   * throws, the lazy val stays unset and the next access tries again.
   */
  lazy val concurrentExecutor = __sm__(newConcurrentExecutor)

  object DummyPartitionerBuilder {
    /**
     * Existential type arguments, because the builder fixes no key or value type for the
     * partitioner.
     */
    type instanceType = DummyPartitioner[_, _]
    val instanceClass = classOf[DummyPartitioner[_, _]]
  }

  class DummyPartitionerBuilder(instanceClass: Class[_])
    extends SyringeBuilder[DummyPartitionerBuilder.instanceType](instanceClass)
    with JMXRegistry[DummyPartitionerBuilder.instanceType] {

    def this() {
      this(DummyPartitionerBuilder.instanceClass)
    }

    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

  }

  def newDummyPartitioner = new DummyPartitionerBuilder().initialize()

  /**
   * Same shape as concurrentExecutor: one lazily created value per module, built from a fresh
   * DummyPartitionerBuilder.
   */
  lazy val dummyPartitioner = __sm__(newDummyPartitioner)

  /**
   * Builder settings for MuckerDriverWrapper: mucker and hayStackPersistence take other builders,
   * defaultQueueDescs is filled through addToDefaultQueueDescs, and pipelineQueueCapacity is an
   * Int.
   */
  object MuckerDriverWrapperBuilder {
    type instanceType = MuckerDriverWrapper[_]
    val instanceClass = classOf[MuckerDriverWrapper[_]]
  }

  class MuckerDriverWrapperBuilder(instanceClass: Class[_])
    extends SyringeBuilder[MuckerDriverWrapperBuilder.instanceType](instanceClass)
    with JMXRegistry[MuckerDriverWrapperBuilder.instanceType] {

    def this() {
      this(MuckerDriverWrapperBuilder.instanceClass)
    }

    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

    def mucker(value: => Builder[_]): this.type = inject("mucker", value)

    /**
     * The argument is a Builder, for example newQueueDesc configured with a track and a
     * trackFilter, and it is injected under the key "defaultQueueDescs".
     */
    def addToDefaultQueueDescs(value: => Builder[_]): this.type = inject("defaultQueueDescs", value)

    def hayStackPersistence(value: => Builder[_]): this.type = inject("hayStackPersistence", value)

    def pipelineQueueCapacity(value: => Int): this.type = inject("pipelineQueueCapacity", value)

  }

  def newMuckerDriverWrapper = new MuckerDriverWrapperBuilder().initialize()

  lazy val muckerDriverWrapper = __sm__(newMuckerDriverWrapper)

  object QueueDriverBuilder {
    /**
     * The builder's type parameter is the Provider interface, while the class handed to the
     * builder is the concrete QueueDriverProvider, so instanceType and instanceClass differ here.
     */
    type instanceType = Provider[QueueDriver[_]]
    val instanceClass = classOf[QueueDriverProvider[_, _]]
  }

  /**
   * Carries the most settings in this module: serializers, deserializers, comparators and mergers
   * for keys and values, plus partitioning, queue sizing and indexing.
   */
  class QueueDriverBuilder(instanceClass: Class[_])
    extends SyringeBuilder[QueueDriverBuilder.instanceType](instanceClass)
    with JMXRegistry[QueueDriverBuilder.instanceType] {

    def this() {
      this(QueueDriverBuilder.instanceClass)
    }

    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

    /**
     * Injects one Int under "partitions"; to configure partitions 0 and 1 a caller would call
     * addToPartitions(0).addToPartitions(1), and how the two values combine is up to inject.
     */
    def addToPartitions(value: => Int): this.type = inject("partitions", value)

    def jobName(value: => String): this.type = inject("jobName", value)

    def queue(value: => Builder[_]): this.type = inject("queue", value)

    def concurrency(value: => Int): this.type = inject("concurrency", value)

    def maxBalancerQueueCapacity(value: => Int): this.type = inject("maxBalancerQueueCapacity", value)

    def addToTransformers(value: => Builder[_]): this.type = inject("transformers", value)

    /**
     * Takes another Builder, such as newSynchronousPartitioner, so the partitioner's configuration
     * is supplied as a builder rather than a finished object.
     */
    def partitioner(value: => Builder[_]): this.type = inject("partitioner", value)

    def loadBalancerPartitionFunction(value: => Builder[_]): this.type = inject("loadBalancerPartitionFunction", value)

    def premergeFactor(value: => Int): this.type = inject("premergeFactor", value)

    def mucker(value: => Builder[_]): this.type = inject("mucker", value)

    def keyComparator(value: => Builder[_]): this.type = inject("keyComparator", value)

    def valueComparator(value: => Builder[_]): this.type = inject("valueComparator", value)

    def keyDeserializer(value: => Builder[_]): this.type = inject("keyDeserializer", value)

    def valueDeserializer(value: => Builder[_]): this.type = inject("valueDeserializer", value)

    def keySerializer(value: => Builder[_]): this.type = inject("keySerializer", value)

    def valueSerializer(value: => Builder[_]): this.type = inject("valueSerializer", value)

    def keyMerger(value: => Builder[_]): this.type = inject("keyMerger", value)

    def valueMerger(value: => Builder[_]): this.type = inject("valueMerger", value)

    /**
     * Typed as Long, unlike most count settings here, which are Int.
     */
    def invalidRecordsAllowed(value: => Long): this.type = inject("invalidRecordsAllowed", value)

    def pipelineQueueCapacity(value: => Int): this.type = inject("pipelineQueueCapacity", value)

    def trackInputQueueCapacity(value: => Int): this.type = inject("trackInputQueueCapacity", value)

    /**
     * The indexer is a Builder; newMRRecordIndexer is the indexer builder defined in this module.
     */
    def indexer(value: => Builder[_]): this.type = inject("indexer", value)

    def mergeBatchCapacity(value: => Int): this.type = inject("mergeBatchCapacity", value)

  }

  /**
   * Fresh builder with no properties injected before initialize(); any settings must come from
   * what initialize and the SyringeModule apply.
   */
  def newQueueDriver = new QueueDriverBuilder().initialize()

  lazy val queueDriver = __sm__(newQueueDriver)

  /**
   * Builder for FileIndexFlusher with a single typed setting, indexRoot.
   */
  object FileIndexFlusherBuilder {
    type instanceType = FileIndexFlusher
    val instanceClass = classOf[FileIndexFlusher]
  }

  class FileIndexFlusherBuilder(instanceClass: Class[_])
    extends SyringeBuilder[FileIndexFlusherBuilder.instanceType](instanceClass)
    with JMXRegistry[FileIndexFlusherBuilder.instanceType] {

    def this() {
      this(FileIndexFlusherBuilder.instanceClass)
    }

    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

    /**
     * A String path root, injected as given; no format or existence check happens in this builder.
     */
    def indexRoot(value: => String): this.type = inject("indexRoot", value)

  }

  def newFileIndexFlusher = new FileIndexFlusherBuilder().initialize()

  lazy val fileIndexFlusher = __sm__(newFileIndexFlusher)

  /**
   * Builder settings for Forker: a source mucker, a forked mucker and a retain function, all
   * supplied as builders.
   */
  object ForkerBuilder {
    type instanceType = Forker
    val instanceClass = classOf[Forker]
  }

  class ForkerBuilder(instanceClass: Class[_])
    extends SyringeBuilder[ForkerBuilder.instanceType](instanceClass)
    with JMXRegistry[ForkerBuilder.instanceType] {

    def this() {
      this(ForkerBuilder.instanceClass)
    }

    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

    def sourceMucker(value: => Builder[_]): this.type = inject("sourceMucker", value)

    def forkedMucker(value: => Builder[_]): this.type = inject("forkedMucker", value)

    def retainFunction(value: => Builder[_]): this.type = inject("retainFunction", value)

  }

  def newForker = new ForkerBuilder().initialize()

  lazy val forker = __sm__(newForker)

  /**
   * Builder settings for MRRecordIndexer: a flusher, such as newFileIndexFlusher, and a key
   * extractor, both as builders.
   */
  object MRRecordIndexerBuilder {
    type instanceType = MRRecordIndexer
    val instanceClass = classOf[MRRecordIndexer]
  }

  class MRRecordIndexerBuilder(instanceClass: Class[_])
    extends SyringeBuilder[MRRecordIndexerBuilder.instanceType](instanceClass)
    with JMXRegistry[MRRecordIndexerBuilder.instanceType] {

    def this() {
      this(MRRecordIndexerBuilder.instanceClass)
    }

    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

    def flusher(value: => Builder[_]): this.type = inject("flusher", value)

    def keyExtractor(value: => Builder[_]): this.type = inject("keyExtractor", value)

  }

  def newMRRecordIndexer = new MRRecordIndexerBuilder().initialize()

  lazy val mRRecordIndexer = __sm__(newMRRecordIndexer)

  /**
   * Builder for ChunkedFormatConverter, taking three mucker builders (mucker, splitMucker,
   * joinMucker) plus partitioning settings.
   */
  object ChunkedFormatConverterBuilder {
    type instanceType = ChunkedFormatConverter
    val instanceClass = classOf[ChunkedFormatConverter]
  }

  class ChunkedFormatConverterBuilder(instanceClass: Class[_])
    extends SyringeBuilder[ChunkedFormatConverterBuilder.instanceType](instanceClass)
    with JMXRegistry[ChunkedFormatConverterBuilder.instanceType] {

    def this() {
      this(ChunkedFormatConverterBuilder.instanceClass)
    }

    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

    def mucker(value: => Builder[_]): this.type = inject("mucker", value)

    def splitMucker(value: => Builder[_]): this.type = inject("splitMucker", value)

    def joinMucker(value: => Builder[_]): this.type = inject("joinMucker", value)

    def keyDeserializer(value: => Builder[_]): this.type = inject("keyDeserializer", value)

    def partitionFunction(value: => Builder[_]): this.type = inject("partitionFunction", value)

    /**
     * modulo and retainedPartition are both plain Int values; nothing in this builder checks that
     * the retained partition is smaller than modulo.
     */
    def modulo(value: => Int): this.type = inject("modulo", value)

    def retainedPartition(value: => Int): this.type = inject("retainedPartition", value)

  }

  def newChunkedFormatConverter = new ChunkedFormatConverterBuilder().initialize()

  lazy val chunkedFormatConverter = __sm__(newChunkedFormatConverter)

  object TrackFilterBuilder {
    /**
     * The class handed to the builder is TrackFilterImpl, while the builder methods and val are
     * named TrackFilter.
     */
    type instanceType = TrackFilterImpl[_]
    val instanceClass = classOf[TrackFilterImpl[_]]
  }

  class TrackFilterBuilder(instanceClass: Class[_])
    extends SyringeBuilder[TrackFilterBuilder.instanceType](instanceClass)
    with JMXRegistry[TrackFilterBuilder.instanceType] {

    def this() {
      this(TrackFilterBuilder.instanceClass)
    }

    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

    def partitionFunction(value: => Builder[_]): this.type = inject("partitionFunction", value)

    def keyDeserializer(value: => Builder[_]): this.type = inject("keyDeserializer", value)

    def modulo(value: => Int): this.type = inject("modulo", value)

    /**
     * Like retainedPartition in the converter builder, expectedPartition is paired with modulo and
     * partitionFunction, with no range check here.
     */
    def expectedPartition(value: => Int): this.type = inject("expectedPartition", value)

  }

  def newTrackFilter = new TrackFilterBuilder().initialize()

  lazy val trackFilter = __sm__(newTrackFilter)

  /**
   * Builder for QueueDesc, which pairs an Int track with a trackFilter builder such as
   * newTrackFilter.
   */
  object QueueDescBuilder {
    type instanceType = QueueDesc[_]
    val instanceClass = classOf[QueueDesc[_]]
  }

  class QueueDescBuilder(instanceClass: Class[_])
    extends SyringeBuilder[QueueDescBuilder.instanceType](instanceClass)
    with JMXRegistry[QueueDescBuilder.instanceType] {

    def this() {
      this(QueueDescBuilder.instanceClass)
    }

    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

    def track(value: => Int): this.type = inject("track", value)

    def trackFilter(value: => Builder[_]): this.type = inject("trackFilter", value)

  }

  def newQueueDesc = new QueueDescBuilder().initialize()

  lazy val queueDesc = __sm__(newQueueDesc)

  object FileMuckerBuilder {
    /**
     * As with the queue driver, the builder is typed on Provider[FileMucker] while the class
     * handed to it is FileMuckerProvider.
     */
    type instanceType = Provider[FileMucker]
    val instanceClass = classOf[FileMuckerProvider]
  }

  class FileMuckerBuilder(instanceClass: Class[_])
    extends SyringeBuilder[FileMuckerBuilder.instanceType](instanceClass)
    with JMXRegistry[FileMuckerBuilder.instanceType] {

    def this() {
      this(FileMuckerBuilder.instanceClass)
    }

    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

    /**
     * hayFilesRoot1 and hayFilesRoot2 are separate String keys; each setter injects only its own.
     */
    def hayFilesRoot1(value: => String): this.type = inject("hayFilesRoot1", value)

    def hayFilesRoot2(value: => String): this.type = inject("hayFilesRoot2", value)

    def hayFileName(value: => String): this.type = inject("hayFileName", value)

    /**
     * A by-name Boolean injected under "createHaystack"; whether it is read once or at each use
     * depends on inject.
     */
    def createHaystack(value: => Boolean): this.type = inject("createHaystack", value)

    def readerPageSize(value: => Int): this.type = inject("readerPageSize", value)

    /**
     * The size settings below are all Int, so values above Int.MaxValue cannot be passed through
     * these setters; set with a Long would bypass that typing.
     */
    def maxWriterBuffers(value: => Int): this.type = inject("maxWriterBuffers", value)

    def writeQueueCapacity(value: => Int): this.type = inject("writeQueueCapacity", value)

    def mainWriteBufferInitialSize(value: => Int): this.type = inject("mainWriteBufferInitialSize", value)

  }

  def newFileMucker = new FileMuckerBuilder().initialize()

  lazy val fileMucker = __sm__(newFileMucker)

  object SynchronousPartitionerBuilder {
    type instanceType = Provider[Partitioner[_, _]]
    /**
     * Typed on Provider[Partitioner[_, _]] while the class handed to the builder is
     * SynchronousPartitionerProvider.
     */
    val instanceClass = classOf[SynchronousPartitionerProvider[_, _]]
  }

  class SynchronousPartitionerBuilder(instanceClass: Class[_])
    extends SyringeBuilder[SynchronousPartitionerBuilder.instanceType](instanceClass)
    with JMXRegistry[SynchronousPartitionerBuilder.instanceType] {

    def this() {
      this(SynchronousPartitionerBuilder.instanceClass)
    }

    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

    def partitionFunction(value: => Builder[_]): this.type = inject("partitionFunction", value)

    /**
     * Injects under "partitionList"; for partitions 2 and 5 a caller chains
     * addToPartitionList(2).addToPartitionList(5).
     */
    def addToPartitionList(value: => Int): this.type = inject("partitionList", value)

    def modulo(value: => Int): this.type = inject("modulo", value)

    def keyComparator(value: => Builder[_]): this.type = inject("keyComparator", value)

    def valueCollectionFactory(value: => Builder[_]): this.type = inject("valueCollectionFactory", value)

    /**
     * Takes a writer builder, such as newSynchronizedSortedRecordsWriter or
     * newSynchronousRecordsWriter from this module.
     */
    def recordsWriter(value: => Builder[_]): this.type = inject("recordsWriter", value)

    def maxRecordCount(value: => Int): this.type = inject("maxRecordCount", value)

    /**
     * A Long of milliseconds, the only time-based setting in this module.
     */
    def writeLockTimeoutMS(value: => Long): this.type = inject("writeLockTimeoutMS", value)

  }

  def newSynchronousPartitioner = new SynchronousPartitionerBuilder().initialize()

  lazy val synchronousPartitioner = __sm__(newSynchronousPartitioner)

  /**
   * Builder for SynchronizedSortedRecordsWriter, whose only typed setting is another builder,
   * injected as "wrapped".
   */
  object SynchronizedSortedRecordsWriterBuilder {
    type instanceType = SynchronizedSortedRecordsWriter[_, _, _]
    val instanceClass = classOf[SynchronizedSortedRecordsWriter[_, _, _]]
  }

  class SynchronizedSortedRecordsWriterBuilder(instanceClass: Class[_])
    extends SyringeBuilder[SynchronizedSortedRecordsWriterBuilder.instanceType](instanceClass)
    with JMXRegistry[SynchronizedSortedRecordsWriterBuilder.instanceType] {

    def this() {
      this(SynchronizedSortedRecordsWriterBuilder.instanceClass)
    }

    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

    /**
     * The wrapped writer is supplied as a Builder, for example newSynchronousRecordsWriter, so one
     * writer's configuration is nested inside another's.
     */
    def wrapped(value: => Builder[_]): this.type = inject("wrapped", value)

  }

  def newSynchronizedSortedRecordsWriter = new SynchronizedSortedRecordsWriterBuilder().initialize()

  lazy val synchronizedSortedRecordsWriter = __sm__(newSynchronizedSortedRecordsWriter)

  /**
   * Builder for SynchronousRecordsWriter, configured with key, value and metadata serializer
   * builders.
   */
  object SynchronousRecordsWriterBuilder {
    type instanceType = SynchronousRecordsWriter[_, _, _]
    val instanceClass = classOf[SynchronousRecordsWriter[_, _, _]]
  }

  class SynchronousRecordsWriterBuilder(instanceClass: Class[_])
    extends SyringeBuilder[SynchronousRecordsWriterBuilder.instanceType](instanceClass)
    with JMXRegistry[SynchronousRecordsWriterBuilder.instanceType] {

    def this() {
      this(SynchronousRecordsWriterBuilder.instanceClass)
    }

    def set(propertyName: String, value: => Any): this.type = inject(propertyName, value)

    def keySerializer(value: => Builder[_]): this.type = inject("keySerializer", value)

    def valueSerializer(value: => Builder[_]): this.type = inject("valueSerializer", value)

    /**
     * metadataSerializer appears only on this writer builder; the queue driver builder takes just
     * key and value serializers.
     */
    def metadataSerializer(value: => Builder[_]): this.type = inject("metadataSerializer", value)

  }

  /**
   * Each call returns a new result, while synchronousRecordsWriter below is shared within the
   * module.
   */
  def newSynchronousRecordsWriter = new SynchronousRecordsWriterBuilder().initialize()

  /**
   * Last lazily created component; like the others, it is built on first access and kept for this
   * module instance.
   */
  lazy val synchronousRecordsWriter = __sm__(newSynchronousRecordsWriter)

}
