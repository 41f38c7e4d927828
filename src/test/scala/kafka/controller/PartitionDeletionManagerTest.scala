/*
 * Tests the partition deletion manager against a real local cluster that is started once for the
 * class. Requested partitions are dropped only after their data has expired, and requests stay
 * pending while a replica is offline or a partition lacks a leader. The controller config comes
 * from the cluster's server.properties with delete.partition.enable switched on.
 */
package kafka.controller

import java.util.Properties

import examples.ControllerExample
import kafka.LocalCluster
import kafka.admin.AdminUtils
import kafka.common.TopicAndPartition
import kafka.server.KafkaConfig
import kafka.utils.{Json, ZkUtils}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.utils.Utils
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

object PartitionDeletionManagerTest {
  /**
   * Its own directory and ports, distinct from those of the retention test's cluster.
   */
  val cluster = new LocalCluster("deletion-cluster", 22185, 29100, 29101)
  @BeforeClass def start(): Unit = cluster.run("start")
  @AfterClass def stop(): Unit = cluster.run("stop")
}

class PartitionDeletionManagerTest {
  import PartitionDeletionManagerTest.cluster

  private def config = {
    val props = Utils.loadProps(cluster.serverProperties.getPath)
    props.put("delete.partition.enable", "true")
    KafkaConfig.fromProps(props)
  }

  @Test
  def deletesPartitionsOnceTheirDataIsEmpty(): Unit = {
    val zk = cluster.zkUtils()
    try {
      cluster.createTopic(zk, "d", 4)
      val producerProps = new Properties()
      producerProps.put("bootstrap.servers", cluster.bootstrap)
      producerProps.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer")
      producerProps.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer")
      val producer = new KafkaProducer[String, String](producerProps)
      (0 until 4).foreach(p => producer.send(new ProducerRecord("d", p, null, "data")).get)
      producer.close()
      // A request for a topic that does not exist, expected to be discarded by the first check.
      zk.createPersistentPath(ZkUtils.getDeletePartitionsPath("gone"), Json.encode(Map("version" -> 1, "partitions" -> List(1))))

      val (controller, manager, _) = ControllerExample.create(config, zk)
      // a request made after the manager was created
      AdminUtils.delPartitions(zk, "d", 2)
      // Here delPartitions writes a request for partitions 2 and 3, the last two of four.
      assertEquals(Some(Map("version" -> 1, "partitions" -> List(2, 3))), Json.parseFull(zk.readData(ZkUtils.getDeletePartitionsPath("d"))._1))
      val handedOn = System.currentTimeMillis + 10000
      // Waits until the manager has taken the request for d into its own map.
      while (!manager.topicPartitionsToBeDeleted.contains("d")) { assertTrue(System.currentTimeMillis < handedOn); Thread.sleep(50) }
      manager.checkDeletedPartitionsData()
      assertFalse(zk.pathExists(ZkUtils.getDeletePartitionsPath("gone")))
      // Partitions 2 and 3 still hold the produced record, so the request stays pending and all
      // four partitions remain.
      assertEquals(List(2, 3), manager.topicPartitionsToBeDeleted("d"))
      assertEquals(4, zk.getPartitionsForTopics(Seq("d"))("d").size)

      // retention empties the partitions: earliest offset = latest offset
      val retention = new Properties()
      retention.put("retention.ms", "100")
      AdminUtils.changeTopicConfig(zk, "d", retention)
      val broker = controller.controllerContext.liveBrokers.head
      // the broker's retention runs from 30 s after its start
      val deadline = System.currentTimeMillis + 60000
      // Polled until the broker reports both partitions empty, allowing 60 seconds because
      // retention starts late.
      while (!manager.isEmptyForOneBroker(broker, Seq(2, 3), "d")) { assertTrue(System.currentTimeMillis < deadline); Thread.sleep(500) }
      controller.refresh()
      // This time the request completes: the assignment keeps only partitions 0 and 1 on broker 0,
      // and the partition nodes for 2 and 3 and the request node are removed.
      manager.checkDeletedPartitionsData()
      assertFalse(manager.topicPartitionsToBeDeleted.contains("d"))
      assertEquals(Map(TopicAndPartition("d", 0) -> List(0), TopicAndPartition("d", 1) -> List(0)), zk.getReplicaAssignmentForTopics(Seq("d")))
      assertFalse(zk.pathExists(ZkUtils.getTopicPartitionPath("d", 2)) || zk.pathExists(ZkUtils.getTopicPartitionPath("d", 3)))
      assertFalse(zk.pathExists(ZkUtils.getDeletePartitionsPath("d")))
    } finally zk.close()
  }

  @Test
  def waitsForEveryReplicaAndForALeader(): Unit = {
    val zk = cluster.zkUtils()
    try {
      // broker 7 is not live: partition 1 of "n" has a replica offline, partition 1 of "m" no leader
      AdminUtils.createOrUpdateTopicPartitionAssignmentPathInZK(zk, "n", Map(0 -> Seq(0, 7), 1 -> Seq(0, 7)))
      AdminUtils.createOrUpdateTopicPartitionAssignmentPathInZK(zk, "m", Map(0 -> Seq(0), 1 -> Seq(7)))
      val deadline = System.currentTimeMillis + 30000
      // Waits only for the partitions broker 0 can lead; partition 1 of m, held only by broker 7,
      // never gets a leader.
      while (zk.getLeaderForPartition("n", 1).isEmpty || zk.getLeaderForPartition("m", 0).isEmpty) {
        assertTrue(System.currentTimeMillis < deadline); Thread.sleep(100)
      }
      Seq("n", "m").foreach(topic => AdminUtils.delPartitions(zk, topic, 1))
      val (_, manager, _) = ControllerExample.create(config, zk)
      manager.checkDeletedPartitionsData()
      // Both requests stay pending: n because a replica is offline, m because partition 1 has no
      // leader, so n's partition node and m's request node remain.
      assertEquals(Map("n" -> List(1), "m" -> List(1)), manager.topicPartitionsToBeDeleted.filterKeys(Set("n", "m")).toMap)
      assertTrue(zk.pathExists(ZkUtils.getTopicPartitionPath("n", 1)) && zk.pathExists(ZkUtils.getDeletePartitionsPath("m")))
    } finally zk.close()
  }
}
