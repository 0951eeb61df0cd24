/*
 * Merges a manager's drivers in pairs, level by level, starting from the manager's initial level.
 * In each pair the second driver's data is streamed into the first; the first is promoted and the
 * second retired. After each level that had holders, the next level is processed, until a level
 * has none.
 */
package com.avast.clockwork.muck

import org.slf4j.LoggerFactory

class Compactizer[T](driverMan: CompactableDriverManager[T]) extends Runnable {

  val LOGGER = LoggerFactory.getLogger(classOf[Compactizer[T]])

  override def run(): Unit = {
    compactOneLevel(driverMan.getInitCompactLevel)
  }

  def compactOneLevel(compactLevel: Int): Unit = {
    LOGGER.info("Compacting level {} started", compactLevel: Any)
    val holders: List[CompactableDriverHolder[T]] = driverMan.getHoldersForLevel(compactLevel)
    if (!holders.isEmpty) {
      // For example, five holders h0..h4 give (h0,h1), (h2,h3) and (h4); h0 and h2 are promoted,
      // and h4 is then merged into h2 without promotion.
      val holderPairs = holders.grouped(2)
      var finishedCnt = 0
      var lastUpgraded: CompactableDriverHolder[T] = null
      while (holderPairs.hasNext) {
        LOGGER.info("Compacting driver pair {} started", finishedCnt: Any)
        val holderPair = holderPairs.next()
        if (holderPair.size == 2) {
          val holder1 = holderPair(0)
          val holder2 = holderPair(1)
          compact(holder1, holder2, true)
          lastUpgraded = holder1
          LOGGER.info("Compacting driver pair {} finished", finishedCnt: Any)
          finishedCnt = finishedCnt + 1
        } else {
          // A trailing odd holder is merged into the last upgraded one
          if (lastUpgraded != null) {
            val trailingHolder = holderPair(0)
            compact(lastUpgraded, trailingHolder, false)
            LOGGER.info("Compacting driver pair {} finished", finishedCnt: Any)
            lastUpgraded = null
            finishedCnt = finishedCnt + 1
          }
        }
      }
      LOGGER.info("Compacting level {} finished", compactLevel: Any)
      compactOneLevel(compactLevel + 1)
    }
  }

  def compact(holder1: CompactableDriverHolder[T], holder2: CompactableDriverHolder[T], upgrade: Boolean): Unit = {
    val mainDriver = holder1.getDriver
    val slaveDriver: MuckerDriver[T] = holder2.getDriver

    // The slave's queues feed a new driver built from the main one, so a single step of that
    // driver consumes the slave's data.
    val slaveQueues: PipelineQueues[T] = slaveDriver.newPipelineQueues()
    val mainDriverNew: MuckerDriver[T] = mainDriver.newQueueDriver(slaveQueues.getQueues)

    val future = slaveQueues.start()

    try {
      mainDriverNew.step()
    } finally {
      // Waiting in finally lets the slave's queues finish even when the step throws; promotion and
      // removal run only after a step that succeeds.
      val muckedBytes = future.get()
      LOGGER.info("Haystack queue delivered {} bytes", Array[AnyRef](muckedBytes): _*)
    }

    if (upgrade) {
      holder1.upgradeLevel()
    }
    holder2.markToRemove()
  }

}
