/*
 * Checks a queue of key index files for one partition. Appends roll into a new file once the
 * current one is full, and searches and timestamp lookups reach across the files. Physical
 * truncation and recovery drop or split entries, and retention removes whole files by age or total
 * size. Each case builds a queue in a fresh temporary directory and compares entries as
 * (logicOffset, startPartitionOffset, msgNum) tuples.
 */
package kafka.log

import java.io.File
import java.nio.file.Files
import java.util.Properties

import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.errors.OffsetOutOfRangeException
import org.junit.Assert._
import org.junit.Test

class KeyIndexQueueTest {

  /**
   * keyindex.bytes is put first so that a setting passed in can replace it, and the queue is reset
   * to start at logical offset 0 before any append.
   */
  private def queue(settings: (String, String)*): KeyIndexQueue = {
    val props = new Properties()
    props.put("keyindex.bytes", "64")
    settings.foreach { case (k, v) => props.put(k, v) }
    val dir = Files.createTempDirectory("keyindex").toFile
    val q = new KeyIndexQueue("a", dir.getPath, new TopicPartition("t", 0), KeyIndexConfig(props), 64)
    q.truncateFullyAndStartAt(0)
    q
  }

  /**
   * Starts at the first file's key with an Int.MaxValue size limit, so the limit does not end the
   * search early.
   */
  private def entries(q: KeyIndexQueue) =
    q.searchIndexEntries(q.indexes.firstKey, Int.MaxValue).flatMap(_._2).map(e => (e.logicOffset, e.startPartitionOffset, e.msgNum))

  @Test
  def rollSearchAndTruncate(): Unit = {
    val q = queue()
    val now = System.currentTimeMillis
    assertEquals(0L, q.append(0, 2, 0, 100, now))
    // Each append returns the logical offset of its first message: 3 messages at logical 0 to 2
    // move the next start to 3, and 2 more make it 5.
    assertEquals(3L, q.append(3, 4, 100, 50, now))
    assertEquals(5L, q.append(10, 11, 150, 60, now + 1000))
    // Two entries fill a 64-byte file, so the third append opens a second file keyed by its
    // logical offset 5.
    assertEquals(List(0L, 5L), q.indexes.keySet.toArray.toList.map(_.asInstanceOf[Long]))
    assertEquals(List((0L, 0L, 3), (3L, 3L, 2), (5L, 10L, 2)), entries(q))
    val (first, second) = (q.searchIndexEntries(3, 40), q.searchIndexEntries(5, 10))
    assertEquals(List(3L), first.flatMap(_._2).map(_.logicOffset))
    assertEquals(List(5L), second.flatMap(_._2).map(_.logicOffset))
    assertTrue(q.searchIndexEntries(7, 100).isEmpty)
    try { q.searchIndexEntries(8, 100); fail("past the end") } catch { case _: OffsetOutOfRangeException => }
    assertEquals(q.indexes.firstEntry.getValue, q.findIndexByTimestamp(now))
    assertEquals(q.indexes.lastEntry.getValue, q.findIndexByTimestamp(now + 500))
    // of several indexes that end at the searched time, the first is found
    val same = queue()
    // Seven two-message entries, two per file, give files keyed 0, 4, 8 and 12. Only file 0 holds
    // the older timestamp, so files 4, 8 and 12 all reach now and the first of them is expected.
    for (i <- 0 until 7) same.append(i * 2, i * 2 + 1, i * 10, 10, if (i < 2) now - 1000 else now)
    assertEquals(4, same.indexes.size)
    assertEquals(same.indexes.get(4L), same.findIndexByTimestamp(now))

    // physical offset 4 drops the second file and splits the entry 3..4
    assertEquals(4L, q.truncateToPhysicalOffset(4, 125))
    // The entry began at partition offset 3 and position 100 with 2 messages; cutting at offset 4
    // and position 125 keeps only offset 3.
    assertEquals(List((0L, 0L, 3), (3L, 3L, 1)), entries(q))
    assertEquals(1, q.indexes.size)
  }

  @Test
  def recoverAppendSkipsWhatIsIndexed(): Unit = {
    val segment = LogData.writeSegment(Files.createTempDirectory("log").toFile, 0, Seq.fill(10)("a"))
    def pos(offset: Long) = segment.translateOffset(offset).position
    val (q, now) = (queue(), System.currentTimeMillis)
    // The repeated call adds nothing, and the overlapping range 3 to 7 only appends offsets 5 to
    // 7, with position and size measured from offset 5.
    q.recoverAppend(segment, 0, 4, pos(0), pos(5) - pos(0), now)
    q.recoverAppend(segment, 0, 4, pos(0), pos(5) - pos(0), now)
    q.recoverAppend(segment, 3, 7, pos(3), pos(8) - pos(3), now)
    assertEquals(List((0L, 0L, 5), (5L, 5L, 3)), entries(q))
    val last = q.getLastIndex().lastEntry
    assertEquals((pos(5), pos(8) - pos(5)), (last.physicalPosition, last.appendSize))
  }

  @Test
  def retentionByTimeAndBytes(): Unit = {
    val now = System.currentTimeMillis
    val byTime = queue("keyindex.retention.ms" -> "60000")
    byTime.append(0, 1, 0, 10, now - 120000)
    byTime.append(2, 3, 10, 10, now - 120000)
    byTime.append(4, 5, 20, 10, now)
    // The two 120-second-old entries share the first file, so the 60-second limit removes exactly
    // that file, in memory and on disk.
    assertEquals(1, byTime.deleteOldIndexes(now))
    assertEquals(List((4L, 4L, 2)), entries(byTime))
    assertEquals(1, new File(byTime.keyPath).listFiles.length)

    val bySize = queue("keyindex.retention.bytes" -> "100")
    for (i <- 0 until 5) bySize.append(i * 2, i * 2 + 1, i * 10, 10, now)
    // Five entries at two per file make files 0, 4 and 8, and the 100-byte limit removes only the
    // oldest.
    assertEquals(3, bySize.indexes.size)
    assertEquals(1, bySize.deleteOldIndexes(now))
    assertEquals(List(4L, 8L), bySize.indexes.keySet.toArray.toList.map(_.asInstanceOf[Long]))
  }
}
