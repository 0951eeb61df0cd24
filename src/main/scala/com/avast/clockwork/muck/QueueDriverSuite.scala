/*
 * Runs queue drivers one after another on a thread of their own, each named from the suite's start
 * time and a counter, such as '<millis>-0', then '<millis>-1'. A driver is stepped until a step
 * returns at least maxBytesWritten or the driver reports finished. A fresh driver follows only
 * while the last one is not finished.
 */
package com.avast.clockwork.muck

import org.slf4j.LoggerFactory

class QueueDriverSuite[T](queueDriverGenerator: (String => QueueDriver[T]), maxBytesWritten: Long) extends Runnable {

  val LOGGER = LoggerFactory.getLogger(classOf[QueueDriver[T]])

  def onStart(): Unit = {

    new Thread(this, "QueueDriverSuite").start()

  }

  def onShutdown(): Unit = {

  }

  override def run(): Unit = {
    LOGGER.info("Starting queue driver suite")

    var queueDriver: QueueDriver[T] = null
    val suiteSerial = System.currentTimeMillis()
    var muckCounter = 0
    do {

      val muckerSerial = "" + suiteSerial + "-" + muckCounter
      queueDriver = queueDriverGenerator.apply(muckerSerial)
      LOGGER.info("New queue driver generated")

      var bytesWritten = 0L
      do {
        LOGGER.info("Running a step")
        bytesWritten = queueDriver.step()
        LOGGER.info("Step finished. Written {} from {}", bytesWritten: Any, maxBytesWritten: Any)
      } while (bytesWritten < maxBytesWritten && !queueDriver.finished())

      muckCounter += 1
    } while (!queueDriver.finished())

    LOGGER.info("Queue driver suite finished")
  }

}
