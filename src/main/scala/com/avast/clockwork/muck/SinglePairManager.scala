/*
 * Offers exactly two fixed drivers at level 0 and none at any other level, with no-op upgrade and
 * removal, so a Compactizer merges driver2 into driver1 once and stops at level 1.
 */
package com.avast.clockwork.muck

class SinglePairManager[T](driver1: MuckerDriver[T], driver2: MuckerDriver[T]) extends CompactableDriverManager[T] {

  override def getInitCompactLevel: Int = 0

  override def getHoldersForLevel(level: Int): List[CompactableDriverHolder[T]] = {
    if (level == 0) {
      return List(
        new CompactableDriverHolder[T] {
          override def getDriver: MuckerDriver[T] = driver1
          override def upgradeLevel() = {}
          override def markToRemove() = {}
        },
        new CompactableDriverHolder[T] {
          override def getDriver: MuckerDriver[T] = driver2
          override def upgradeLevel() = {}
          override def markToRemove() = {}
        }
      )
    }
    List()
  }
}
