/*
 * Checks LogEx segment deletion on logs of four segments at offsets 0, 5, 10 and 15. The rules
 * covered are a commit-offset window on top of time retention, filtering by consumer offsets
 * committed in ZooKeeper, key index load points and high watermarks holding segments back, and
 * size retention. Each log is loaded through LogManagerExample and its config is swapped
 * afterwards so the case's settings apply.
 */
package kafka.log

import java.io.File
import java.nio.file.Files
import java.util.Properties

import kafka.InProcessZooKeeper
import kafka.server.{KafkaConfig, LogManagerExample}
import kafka.utils.{KafkaScheduler, ZkUtils}
import org.apache.kafka.common.TopicPartition
import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.mutable

class LogExRulesTest {
  private val zookeeper = new InProcessZooKeeper
  private val zk = zookeeper.zkUtils()
  private val logDir = Files.createTempDirectory("logs").toFile
  private val hour = 3600 * 1000L
  private val now = System.currentTimeMillis
  /**
   * Holds the manager of the last log built, so a case can reach its replica manager.
   */
  private var manager: LogManagerEx = null

  @After def close(): Unit = { zk.close(); zookeeper.shutdown() }

  /** a log of four segments of five messages, 10, 5 and 1 hours old and new */
  private def log(topic: String, settings: (String, String)*): LogEx = {
    for ((age, i) <- Seq(10 * hour, 5 * hour, hour, 0L).zipWithIndex)
      LogData.writeSegment(new File(logDir, s"$topic-0"), i * 5, Seq.fill(5)("a"), now - age).close()
    val props = new Properties()
    props.put("zookeeper.connect", zookeeper.connect)
    props.put("log.dirs", logDir.getPath)
    manager = LogManagerExample.create(KafkaConfig.fromProps(props), zk, new KafkaScheduler(1))
    val log = manager.getLog(new TopicPartition(topic, 0)).get.asInstanceOf[LogEx]
    val logProps = new Properties()
    settings.foreach { case (k, v) => logProps.put(k, v) }
    log.config = LogConfig.fromProps(log.config.originals, logProps)
    log
  }

  private def bases(log: Log) = log.logSegments.map(_.baseOffset).toList
  private val noGroups = mutable.Map.empty[(String, String), mutable.Set[TopicPartition]]

  @Test
  def commitOffsetWindowAndPlainRetention(): Unit = {
    zk.createPersistentPath("/consumers/g/offsets/w/0", "100")
    val w = log("w", "retention.ms" -> (8 * hour).toString, "retention.commitoffset.enable" -> "true",
      "retention.commitoffset.ms" -> (2 * hour).toString)
    // Group g has committed 100, past every message. The first call drops only the 10-hour
    // segment, older than the 8-hour retention. The second drops the 5-hour one, inside retention
    // but past the 2-hour window. The 1-hour segment stays inside the window.
    w.deleteOldSegments(noGroups)
    assertEquals(List(5L, 10L, 15L), bases(w))
    w.deleteOldSegments(noGroups)
    assertEquals(List(10L, 15L), bases(w))
    w.deleteOldSegments(noGroups)
    assertEquals(List(10L, 15L), bases(w))
  }

  @Test
  def consumerFilter(): Unit = {
    val f = log("f")
    val segments = f.logSegments.toList
    // -1 and Long.MaxValue select nothing. Otherwise a segment is selected when all its offsets
    // lie below the committed one, so 12 leaves out segment 10 (10 to 14) and 20 takes all four.
    assertEquals(Nil, f.filterDeleteSegmentByConsumerGroup(-1L, segments))
    assertEquals(Nil, f.filterDeleteSegmentByConsumerGroup(Long.MaxValue, segments))
    assertEquals(List(0L, 5L), f.filterDeleteSegmentByConsumerGroup(12L, segments).map(_.baseOffset))
    assertEquals(segments, f.filterDeleteSegmentByConsumerGroup(20L, segments))
    zk.createPersistentPath("/consumers/g1/offsets/f/0", "12")
    zk.createPersistentPath("/consumers/g2/offsets/f/0", "7")
    // The smallest commit across groups wins, and a partition with no commit gives Long.MaxValue.
    assertEquals(7L, f.findMinCommitOffset(new TopicPartition("f", 0), Nil))
    assertEquals(Long.MaxValue, f.findMinCommitOffset(new TopicPartition("none", 0), Nil))
  }

  @Test
  def indexLoadPointAndHighWatermarkKeepSegments(): Unit = {
    Seq("x", "z").foreach(topic => zk.createPersistentPath(ZkUtils.getIndexPath(topic, "a")))
    val z = log("z")
    z.indexLoadPoint = 12
    // Only segments wholly below load point 12 go, 0 and 5; for x the high watermark 7 lowers the
    // bound, so only segment 0 goes.
    assertEquals(2, z.deleteOldSegments(_ => true, false, noGroups))
    val x = log("x")
    x.indexLoadPoint = 12
    manager.replicaManager.highWatermarks.put(new TopicPartition("x", 0), 7L)
    assertEquals(1, x.deleteOldSegments(_ => true, false, noGroups))
    assertEquals(List(5L, 10L, 15L), bases(x))
  }

  @Test
  def sizeBreach(): Unit = {
    val y = log("y", "retention.ms" -> "-1")
    val sizes = y.logSegments.map(_.size.toLong).toList
    // The limit sits one byte above what remains after dropping the first two segments, so
    // dropping the second would go below it and only the first goes.
    y.config = LogConfig.fromProps(y.config.originals, { val p = new Properties(); p.put("retention.bytes", (y.size - sizes(0) - sizes(1) + 1).toString); p })
    assertEquals(1, y.deleteOldSegments(noGroups))
    // y.size is read after that deletion, so the limit is the current size minus segments 5 and
    // 10; both go and the active segment stays.
    y.config = LogConfig.fromProps(y.config.originals, { val p = new Properties(); p.put("retention.bytes", (y.size - sizes(1) - sizes(2)).toString); p })
    assertEquals(2, y.deleteOldSegments(noGroups))
    assertEquals(List(15L), bases(y))
  }
}
