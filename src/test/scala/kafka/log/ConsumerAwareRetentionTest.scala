/*
 * Tests retention that respects consumer progress. A local cluster is used only to produce data
 * and commit offsets; the partition's segment files are then copied into a temporary directory and
 * loaded by a separate LogManager, whose cleanup must keep every segment that some counted group
 * still needs. The test also checks the full-log status recorded in ReplicaManager.
 */
package kafka.log

import java.io.File
import java.nio.file.Files
import java.util.Properties

import kafka.LocalCluster
import kafka.coordinator.GroupCoordinator
import kafka.server.{ConfigType, KafkaConfig, LogManagerExample, ReplicaManager}
import kafka.utils.{Json, KafkaScheduler, ZkUtils}
import org.apache.kafka.clients.consumer.{KafkaConsumer, OffsetAndMetadata}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.utils.Utils
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

import scala.collection.JavaConverters._

object ConsumerAwareRetentionTest {
  val cluster = new LocalCluster("retention-cluster", 22184, 29098, 29099)
  @BeforeClass def start(): Unit = cluster.run("start")
  @AfterClass def stop(): Unit = cluster.run("stop")
}

class ConsumerAwareRetentionTest {
  import ConsumerAwareRetentionTest.cluster
  private val tp = new TopicPartition("r", 0)

  private def clientProps(group: String) = {
    val props = new Properties()
    props.put("bootstrap.servers", cluster.bootstrap)
    props.put("group.id", group)
    Seq("key", "value").foreach { k =>
      props.put(s"$k.serializer", "org.apache.kafka.common.serialization.StringSerializer")
      props.put(s"$k.deserializer", "org.apache.kafka.common.serialization.StringDeserializer")
    }
    props
  }

  private def commit(consumer: KafkaConsumer[String, String], offset: Long): Unit =
    consumer.commitSync(Map(tp -> new OffsetAndMetadata(offset)).asJava)

  @Test
  def deletesOnlyWhatEveryGroupHasConsumed(): Unit = {
    val zk = cluster.zkUtils()
    val live = new KafkaConsumer[String, String](clientProps("live"))
    try {
      // 600-byte segments make the 40 records span several segments.
      cluster.createTopic(zk, "r", 1, properties(Map("segment.bytes" -> "600")))
      // the fork's topic settings go straight into the config node: Kafka's tools reject names they don't know
      zk.updatePersistentPath(ZkUtils.getEntityConfigPath(ConfigType.Topic, "r"), Json.encode(Map("version" -> 1,
        "config" -> Map("segment.bytes" -> "600", "retention.commitoffset.enable" -> "true", "limit.unconsumed.offset.enable" -> "true",
          "retention.bytes" -> "100000"))))
      val producer = new KafkaProducer[String, String](clientProps("p"))
      (0 until 40).foreach(i => producer.send(new ProducerRecord("r", 0, null, s"message-$i")).get)
      producer.close()
      // Group gone commits 12 and then has no members; the backup group commits 0.
      for ((group, offset) <- Seq("gone" -> 12L, GroupCoordinator.ClusterBackupConsumerGroupName -> 0L)) {
        val consumer = new KafkaConsumer[String, String](clientProps(group))
        consumer.assign(Seq(tp).asJava)
        commit(consumer, offset)
        consumer.close()
      }
      // An old-style consumer offset of 30, written straight into ZooKeeper for group old.
      zk.createPersistentPath("/consumers/old/offsets/r/0", "30")
      live.subscribe(Seq("r").asJava)
      // Polls until the group assigns r-0, so the commit is made by an active member.
      while (live.assignment.isEmpty) live.poll(100)
      commit(live, 26)

      val logDir = Files.createTempDirectory("logs").toFile
      new File(logDir, "r-0").mkdirs()
      // The copy leaves the cluster's own files untouched while this manager deletes segments.
      for (f <- new File(cluster.dir, "kafka-logs/r-0").listFiles) Files.copy(f.toPath, new File(logDir, "r-0/" + f.getName).toPath)
      val props = Utils.loadProps(cluster.serverProperties.getPath)
      props.put("log.dirs", logDir.getPath)
      val manager = LogManagerExample.create(KafkaConfig.fromProps(props), zk, new KafkaScheduler(1))
      val log = manager.getLog(tp).get
      val lastOffsets = log.logSegments.map(s => s.baseOffset -> s.lastOffset).toList
      assertTrue(lastOffsets.toString, lastOffsets.size >= 4)
      // Base offset of the first segment whose last offset reaches minOffset, that is, the oldest
      // segment still holding an unconsumed record.
      def firstKept(minOffset: Long) = lastOffsets.find(_._2 >= minOffset).get._1

      // groups: live 26 (stable), gone 12 (no members), old 30 (ZooKeeper); the backup group's 0 does not count
      manager.cleanupLogs()
      // The 12 committed by gone is the lowest counted offset, so cleanup stops at the segment
      // that contains offset 12.
      assertEquals(firstKept(12), log.logSegments.head.baseOffset)
      // Once dead groups are filtered out, gone no longer counts, and the minimum becomes live's
      // 26, below old's 30.
      manager.enableFilterDeadGroup
      manager.cleanupLogs()
      assertEquals(firstKept(26), log.logSegments.head.baseOffset)

      manager.checkWhetherTheLogIsFull()
      // With retention.bytes at 100000 the log is well under its limit.
      assertEquals("NORMAL", ReplicaManager.topicPartitionStatus.get("r-0"))
      // Setting retention.bytes to the log's current size is expected to mark r-0 as FULL on the
      // next check.
      log.config = LogConfig.fromProps(log.config.originals, properties(Map("retention.bytes" -> log.size.toString)))
      manager.checkWhetherTheLogIsFull()
      assertEquals("FULL", ReplicaManager.topicPartitionStatus.get("r-0"))
    } finally { live.close(); zk.close() }
  }

  private def properties(values: Map[String, String]) = { val p = new Properties(); values.foreach { case (k, v) => p.put(k, v) }; p }
}
