/*
 * Tracks a suite's part folders on disk, each tagged with a compaction level, and hands them out
 * as driver holders for one level at a time. The constructor scans the suite root once. Later,
 * upgradeLevel and markToRemove rename folders and update the in-memory record, so the next
 * getHoldersForLevel call sees the part at its new level or leaves it out. A part's driver is
 * built lazily from its current folder and dropped when that folder is renamed.
 */
package com.avast.clockwork.muck

import java.io.{File, FileFilter}

import com.google.common.base.Preconditions
import org.slf4j.LoggerFactory

class CompactableDriverManagerFS[T](suiteAnchor: String, suiteRoot: File, queueDriverFactory: (File) => QueueDriver[T], muckerFolderExtractor: (MuckerDriver[T]) => (File, File)) extends CompactableDriverManager[T] {

  val LOGGER = LoggerFactory.getLogger(classOf[CompactableDriverManagerFS[T]])

  /**
   * Mutable record of one part; compactLevel and removed decide whether a getHoldersForLevel call
   * returns it.
   */
  class SuitePartFolder(@volatile var compactLevel: Int, @volatile var folder: File) {
    @volatile var removed = false
    @volatile var driver: MuckerDriver[T] = null

    // The driver is created lazily from the current folder
    def getDriver: MuckerDriver[T] = {
      if (driver == null) {
        driver = queueDriverFactory.apply(folder)
      }
      driver
    }
  }

  def newSuitePartFolder(compactLevel: Int, folder: File): SuitePartFolder = {
    new SuitePartFolder(compactLevel, folder)
  }

  /**
   * maxLevel is only logged. minLevel stays Int.MaxValue when no folder matches, so compaction
   * then starts at a level with no holders and stops at once.
   */
  private[this] var maxLevel: Int = 0
  private[this] var minLevel: Int = Int.MaxValue
  private[this] var suiteLevels: List[SuitePartFolder] = Nil

  // Folder names carry the compact level after '$'; a trailing '!' marks a removed part
  suiteRoot.listFiles(new FileFilter {
    override def accept(suitePartFolder: File): Boolean = {
      val folderName = suitePartFolder.getName
      if (folderName.contains(suiteAnchor) && !folderName.endsWith("!")) {
        val levelMarkPos = folderName.indexOf('$')
        // A name without '$' means level 0; for example, 'a$3' gives 3. Text after '$' that is not
        // an integer throws NumberFormatException out of the constructor.
        val compactLevel = if (levelMarkPos < 0) 0 else (folderName.substring(levelMarkPos + 1)).toInt
        if (compactLevel > maxLevel) {
          maxLevel = compactLevel
        }
        if (compactLevel < minLevel) {
          minLevel = compactLevel
        }
        // Prepending leaves the list in reverse order of the listing. The array listFiles returns
        // is not used; the filter runs only to collect parts.
        suiteLevels = new SuitePartFolder(compactLevel, suitePartFolder) :: suiteLevels
        true
      } else {
        false
      }
    }
  })

  LOGGER.info("Collected haystack parts ({}) and levels (minLevel={},maxLevel={}) for suite root {}. ", suiteLevels.size: Any, minLevel: Any, maxLevel: Any, suiteRoot: Any)

  override def getInitCompactLevel: Int = {
    minLevel
  }

  override def getHoldersForLevel(level: Int): List[CompactableDriverHolder[T]] = {
    suiteLevels.filter(e => e.compactLevel == level && !e.removed).map(
      p =>
        new CompactableDriverHolder[T] {
          override def getDriver: MuckerDriver[T] = p.getDriver

          override def upgradeLevel() = CompactableDriverManagerFS.this.upgradeLevel(p)

          override def markToRemove() = CompactableDriverManagerFS.this.markToRemove(p)
        }
    )
  }

  /**
   * Bumps the level and renames both folders the extractor returns for the current driver.
   * Clearing driver makes the next getDriver open the renamed folder.
   */
  def upgradeLevel(suitePart: SuitePartFolder): Unit = {
    suitePart.compactLevel = suitePart.compactLevel + 1
    val muckerFolders = muckerFolderExtractor.apply(suitePart.driver)
    suitePart.folder = rename(muckerFolders._1, suitePart)
    rename(muckerFolders._2, suitePart)
    suitePart.driver = null
  }

  /**
   * Appends '!' to both folders and sets removed, so the part drops out of every later holder list
   * and a new scan skips it.
   */
  def markToRemove(suitePart: SuitePartFolder): Unit = {
    val muckerFolders = muckerFolderExtractor.apply(suitePart.driver)
    suitePart.folder = markDeleted(muckerFolders._1)
    markDeleted(muckerFolders._2)
    suitePart.removed = true
  }

  private def rename(folder: File, suitePart: SuitePartFolder): File = {
    val levelMarkPos = folder.getName.indexOf('$')
    // For example, at new level 2 both 'x' and 'x$1' become 'x$2'. A failed rename throws
    // IllegalArgumentException.
    val newName = if (levelMarkPos < 0) folder.getName + "$" + suitePart.compactLevel else folder.getName.substring(0, levelMarkPos + 1) + suitePart.compactLevel
    val renamed = new File(folder.getParentFile, newName)
    Preconditions.checkArgument(folder.renameTo(renamed), "Cannot rename to upgraded folder %", folder)
    renamed
  }

  private def markDeleted(folder: File): File = {
    val renamedFolder = new File(folder.getParentFile, folder.getName + "!")
    Preconditions.checkArgument(folder.renameTo(renamedFolder), "Cannot rename to mark obsolete folder %", folder)
    renamedFolder
  }
}
