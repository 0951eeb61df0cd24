/*
 * Supplies the level where compaction starts and the driver holders found at each level.
 */
package com.avast.clockwork.muck

trait CompactableDriverManager[T] {
  def getInitCompactLevel: Int

  def getHoldersForLevel(level: Int): List[CompactableDriverHolder[T]]
}
