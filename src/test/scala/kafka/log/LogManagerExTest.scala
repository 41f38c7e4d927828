/*
 * Runs the key index loader inside a log manager. For each key registered in ZooKeeper for a
 * topic, existing messages are indexed in the background. The load point is checkpointed so that a
 * restart indexes only new messages, and key index retention removes old files. The second case
 * checks that shutting the loader down returns even when every recovery throws.
 */
package kafka.log

import java.io.File
import java.nio.file.Files
import java.util.Properties

import kafka.InProcessZooKeeper
import kafka.server.{KafkaConfig, LogManagerExample}
import kafka.utils.{KafkaScheduler, Pool, ZkUtils}
import org.apache.kafka.common.TopicPartition
import org.junit.Assert._
import org.junit.Test

class LogManagerExTest {

  /**
   * Polls every 50 ms and fails after 30 seconds.
   */
  private def waitFor(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis + 30000
    while (!condition) { assertTrue("timed out", System.currentTimeMillis < deadline); Thread.sleep(50) }
  }

  @Test(timeout = 120000)
  def indexesLogsAfterTheFactAndResumesFromTheCheckpoint(): Unit = {
    val zookeeper = new InProcessZooKeeper
    val zk = zookeeper.zkUtils()
    val logDir = Files.createTempDirectory("logs").toFile
    try {
      // index d has no entries until the restart
      Seq("a", "b", "d").foreach(index => zk.createPersistentPath(ZkUtils.getIndexPath("t", index)))
      // Keys a and b are registered for t but c is not. a at offsets 0 to 2 and 6 to 7 gives two
      // entries, b at 3 to 4 and 8 gives two, and c gives none.
      LogData.writeSegment(new File(logDir, "t-0"), 0, Seq("a", "a", "a", "b", "b", "c", "a", "a", "b")).close()
      LogData.writeSegment(new File(logDir, "t-1"), 0, Seq("b", "b")).close()
      LogData.writeSegment(new File(logDir, "u-0"), 0, Seq("a")).close()
      val props = new Properties()
      props.put("zookeeper.connect", zookeeper.connect)
      props.put("log.dirs", logDir.getPath)
      props.put("massive.topic.enable", "true")
      props.put("index.loader.threads", "3")
      // With 32-byte entries a 64-byte file holds two, and 40 bytes of retention is less than one
      // file.
      props.put("log.keyindex.bytes", "64")
      props.put("log.keyindex.retention.bytes", "40")
      val config = KafkaConfig.fromProps(props)
      val scheduler = new KafkaScheduler(1)
      scheduler.startup()

      val first = LogManagerExample.create(config, zk, scheduler)
      first.startup()
      val log = first.getLog(new org.apache.kafka.common.TopicPartition("t", 0)).get
      // Logs without key indexes are skipped, and the others must have indexed up to their end
      // offset.
      waitFor(first.allLogs().forall(l => l.keyIndexTable.isEmpty || l.indexLoadPoint >= l.logEndOffset))
      assertTrue(first.getLog(new org.apache.kafka.common.TopicPartition("u", 0)).get.keyIndexTable.isEmpty)
      val a = log.keyIndexTable("a")
      // The first entry of a starts at position 0 and spans the bytes of offsets 0 to 2, which end
      // where offset 3 begins.
      assertEquals(List(KeyIndexOffset(0, 0, 0, log.activeSegment.translateOffset(3).position, 3, a.indexes.firstEntry.getValue.firstEntry.timestamp)),
        a.indexes.firstEntry.getValue.searchIndexEntries(0, 10)._2.take(1))
      assertEquals(List((0L, 0L, 3), (3L, 6L, 2)), a.searchIndexEntries(0, 100000).flatMap(_._2).map(e => (e.logicOffset, e.startPartitionOffset, e.msgNum)))
      assertEquals(List((0L, 3L, 2), (2L, 8L, 1)), log.keyIndexTable("b").searchIndexEntries(0, 100000).flatMap(_._2).map(e => (e.logicOffset, e.startPartitionOffset, e.msgNum)))
      // t-1 holds two b messages at logical 0 and 1, so the next logical offset is 2.
      assertEquals(2, first.getLog(new org.apache.kafka.common.TopicPartition("t", 1)).get.keyIndexTable("b").lastLogicalOffset.get + 1)
      first.shutdown()

      // more data: a restart resumes from the checkpointed points without indexing anything twice
      LogData.writeSegment(new File(logDir, "t-0"), 9, Seq("a", "a", "a", "d")).close()
      val second = LogManagerExample.create(config, zk, scheduler)
      second.startup()
      val log2 = second.getLog(new org.apache.kafka.common.TopicPartition("t", 0)).get
      waitFor(log2.indexLoadPoint >= 13)
      val a2 = log2.keyIndexTable("a")
      // Offsets 9 to 11 become one new entry at logical 5 with no repeat of the first two, and
      // that third entry needs a second file.
      assertEquals(List((0L, 0L, 3), (3L, 6L, 2), (5L, 9L, 3)), a2.searchIndexEntries(0, 100000).flatMap(_._2).map(e => (e.logicOffset, e.startPartitionOffset, e.msgNum)))
      assertEquals(2, a2.indexes.size)
      assertEquals(List((0L, 12L, 1)), log2.keyIndexTable("d").searchIndexEntries(0, 100000).flatMap(_._2).map(e => (e.logicOffset, e.startPartitionOffset, e.msgNum)))

      // key index retention by bytes (40): the older files go
      second.cleanupIndexes()
      assertEquals(1, a2.indexes.size)
      assertEquals(1, new File(logDir, "t-0/keyindex-a").listFiles.length)
      second.shutdown()
      scheduler.shutdown()
    } finally { zk.close(); zookeeper.shutdown() }
  }

  @Test(timeout = 60000)
  def shutdownDoesNotWaitForALoadThatKeepsFailing(): Unit = {
    val zookeeper = new InProcessZooKeeper
    val zk = zookeeper.zkUtils()
    try {
      zk.createPersistentPath(ZkUtils.getIndexPath("f", "a"))
      val dir = new File(Files.createTempDirectory("logs").toFile, "f-0")
      LogData.writeSegment(dir, 0, Seq("a", "a")).close()
      // Every recovery throws an IOException, so the load point cannot advance.
      val log = new Log(dir, LogConfig(), 0L, new KafkaScheduler(1), zkUtils = zk) {
        override def recoverFromOffset(from: Long, maxMessages: Long): Long = throw new java.io.IOException("unreadable")
      }
      val logs = new Pool[TopicPartition, Log]()
      logs.put(log.topicPartition, log)
      val loader = new KeyIndexLoader(logs, 1)
      loader.startup()
      // shutdown must return while the loader keeps failing; the case's timeout bounds the wait,
      // and the load point stays at 0.
      loader.shutdown()
      assertEquals(0L, log.indexLoadPoint)
    } finally { zk.close(); zookeeper.shutdown() }
  }
}
