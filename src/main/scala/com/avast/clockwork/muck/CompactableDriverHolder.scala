/*
 * Gives compaction code a driver handle that it can promote one level or retire.
 */
package com.avast.clockwork.muck

trait CompactableDriverHolder[T] {
  def getDriver: MuckerDriver[T]

  def upgradeLevel(): Unit

  def markToRemove(): Unit
}
