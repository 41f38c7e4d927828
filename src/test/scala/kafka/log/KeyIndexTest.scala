/*
 * Checks one key index file and its config. Appends must move forward in offset and time and fit
 * the file, lookups go by partition offset or timestamp, and searches go by logical offset under a
 * byte budget. Truncation and recovery cut entries. KeyIndexConfig applies defaults, validates
 * topic settings and lets overrides win.
 */
package kafka.log

import java.io.File
import java.util.Properties

import kafka.common.InvalidOffsetException
import org.apache.kafka.common.config.ConfigException
import org.apache.kafka.common.errors.InvalidConfigurationException
import org.junit.Assert._
import org.junit.Test

class KeyIndexTest {

  /**
   * The temp file is deleted so the index creates it, with base logical offset 100 and room for
   * the given number of 32-byte entries.
   */
  private def newIndex(entries: Int): KeyIndex = {
    val file = File.createTempFile("key", ".index")
    file.delete()
    file.deleteOnExit()
    new KeyIndex(file, 100L, maxIndexSize = 32 * entries)
  }

  /**
   * fail throws an AssertionError inside the try, and the catch then rejects it because it is not
   * the expected class, so a body that does not throw still fails.
   */
  private def expectFailure[T <: Throwable](cls: Class[T])(body: => Unit): Unit =
    try { body; fail(s"expected ${cls.getSimpleName}") } catch { case e: Throwable => assertTrue(e.toString, cls.isInstance(e)) }

  @Test
  def appendLookupSearchTruncateRecover(): Unit = {
    val index = newIndex(8)
    index.append(0, 4, 0, 500, 1000L, 100)
    index.append(5, 9, 500, 400, 2000L, 105)
    index.append(10, 14, 900, 300, 3000L, 110)
    assertEquals(KeyIndexOffset(105, 5, 500, 400, 5, 2000L), index.lookupByPhysicalOffset(7))
    assertEquals(-1L, index.lookupByPhysicalOffset(-3).startPartitionOffset)
    // A timestamp between entries finds the first entry after it, and an exact match finds that
    // entry. A timestamp past the last entry gives an entry with timestamp -1.
    assertEquals(110L, index.lookupByTimeStamp(2500L).logicOffset)
    assertEquals(105L, index.lookupByTimeStamp(2000L).logicOffset)
    assertEquals(-1L, index.lookupByTimeStamp(4000L).timestamp)
    val (size, found) = index.searchIndexEntries(105, 500)
    // The 400-byte entry leaves room under the 500 budget, so the 300-byte one is added too,
    // giving 700.
    assertEquals(700, size)
    assertEquals(List(105L, 110L), found.map(_.logicOffset))

    // physical offset 7 splits the second entry: it is cut to offsets 5 and 6
    index.truncateToPhysicalOffset(7, 700)
    assertEquals(2, index.entries)
    // Cutting at position 700 leaves 700 - 500 = 200 bytes, and the message count drops from 5 to
    // 2.
    assertEquals(KeyIndexOffset(105, 5, 500, 200, 2, 2000L), index.lastEntry)
    index.truncateToPhysicalOffset(5, 500)
    assertEquals(1, index.entries)

    index.append(5, 9, 500, 400, 2000L, 105)
    index.recoverTo(110)
    assertEquals(2, index.entries)
    index.recoverTo(105)
    assertEquals(1, index.entries)
    // 103 falls inside the first entry, which covers logical 100 to 104, while 120 lies past the
    // end of 105 left by the previous recovery.
    expectFailure(classOf[InvalidOffsetException])(index.recoverTo(103))
    expectFailure(classOf[org.apache.kafka.common.errors.OffsetOutOfRangeException])(index.recoverTo(120))
    index.recoverTo(100)
    assertEquals(0, index.entries)
  }

  @Test
  def appendRejections(): Unit = {
    val index = newIndex(2)
    index.append(0, 4, 0, 500, 1000L, 100)
    // Start offset 4 overlaps the 0 to 4 entry and timestamp 999 goes back in time; neither
    // failure adds an entry, and an equal timestamp is then accepted.
    expectFailure(classOf[InvalidOffsetException])(index.append(4, 6, 500, 100, 2000L, 105))
    expectFailure(classOf[IllegalStateException])(index.append(5, 6, 500, 100, 999L, 105))
    assertEquals(1, index.entries)
    index.append(5, 6, 500, 100, 1000L, 105)
    expectFailure(classOf[IllegalArgumentException])(index.append(7, 8, 600, 100, 1000L, 107))
  }

  @Test
  def configDefaultsAndValidation(): Unit = {
    val config = KeyIndexConfig()
    assertEquals(10485760, config.keyIndexBytes.intValue)
    assertEquals(-1L, config.keyIndexRetentionBytes.longValue)
    assertEquals(Some("log.keyindex.bytes"), KeyIndexConfig.serverConfigName(KeyIndexConfig.KeyIndexBytesProp))
    def props(pairs: (String, String)*) = { val p = new Properties(); pairs.foreach { case (k, v) => p.put(k, v) }; p }
    KeyIndexConfig.validate(props("keyindex.bytes" -> "1024", "keyindex.retention.bytes" -> "4096", "keyindex.roll.ms" -> "1000"))
    expectFailure(classOf[InvalidConfigurationException])(KeyIndexConfig.validate(props("log.keyindex.bytes" -> "1024")))
    expectFailure(classOf[ConfigException])(KeyIndexConfig.validate(props("keyindex.roll.ms" -> "soon")))
    // a roll interval of 0 would make the roll jitter a modulo by zero
    expectFailure(classOf[ConfigException])(KeyIndexConfig.validate(props("keyindex.roll.ms" -> "0", "keyindex.roll.jitter.ms" -> "10")))
    expectFailure(classOf[InvalidConfigurationException])(KeyIndexConfig.validate(props("keyindex.retention.bytes" -> "1048576")))
    // The second Properties overrides the first: keyindex.bytes comes from it, and
    // keyindex.roll.ms from the first.
    val overridden = KeyIndexConfig.fromProps(props("keyindex.bytes" -> "64", "keyindex.roll.ms" -> "5"), props("keyindex.bytes" -> "128"))
    assertEquals((128, 5L), (overridden.keyIndexBytes.intValue, overridden.keyIndexRollMs.longValue))
  }
}
