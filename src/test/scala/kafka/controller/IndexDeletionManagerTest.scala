/*
 * Tests IndexDeletionManager over an in-process ZooKeeper. The setup places a topic partly on a
 * broker that is not live, queues index deletions, and watches which replicas confirm. One test
 * runs the controller built by ControllerExample, another replaces the request batch to capture
 * callbacks and answer them by hand, and the last checks that nothing runs when massive topics are
 * off.
 */
package kafka.controller

import java.util.Properties

import examples.ControllerExample
import kafka.InProcessZooKeeper
import kafka.admin.AdminUtils
import kafka.api.ApiVersion
import kafka.cluster.EndPoint
import kafka.server.{ConfigType, KafkaConfig}
import kafka.utils.ZkUtils
import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.protocol.{Errors, SecurityProtocol}
import org.apache.kafka.common.requests.{AbstractResponse, DeleteIndexesResponse}
import org.apache.kafka.common.utils.Time
import org.apache.kafka.common.{TopicIndex, TopicPartitionIndex}
import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.JavaConverters._
import scala.collection.mutable

class IndexDeletionManagerTest {
  private val zookeeper = new InProcessZooKeeper
  private val zk = zookeeper.zkUtils()
  /**
   * JUnit makes a new instance per test, so each test gets its own ZooKeeper server, shut down
   * afterwards.
   */
  @After def close(): Unit = { zk.close(); zookeeper.shutdown() }

  private def register(id: Int): Unit = zk.registerBrokerInZk(id, "127.0.0.1", 9000 + id,
    Seq(EndPoint("127.0.0.1", 9000 + id, ListenerName.forSecurityProtocol(SecurityProtocol.PLAINTEXT), SecurityProtocol.PLAINTEXT)),
    -1, None, ApiVersion.latestVersion)

  private def config(massive: Boolean) = {
    val props = new Properties()
    props.put("zookeeper.connect", zookeeper.connect)
    props.put("massive.topic.enable", massive.toString)
    KafkaConfig.fromProps(props)
  }

  /** topic t, partitions 0 on brokers 1 and 3, 1 on brokers 2 and 1; brokers 1 and 2 live; index a queued for deletion */
  private def queueIndex(): Unit = {
    Seq(1, 2).foreach(register)
    AdminUtils.createOrUpdateTopicPartitionAssignmentPathInZK(zk, "t", Map(0 -> Seq(1, 3), 1 -> Seq(2, 1)))
    zk.createPersistentPath(ZkUtils.getIndexPath("t", "a"))
    zk.createPersistentPath(ZkUtils.getEntityConfigPath(ConfigType.Index, "t"))
    zk.createPersistentPath(ZkUtils.getDeleteIndexPath("t", "a"))
  }

  private def waitFor(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis + 10000
    while (!condition) { assertTrue(System.currentTimeMillis < deadline); Thread.sleep(50) }
  }

  @Test
  def deletesOnEveryReplicaThenInZooKeeper(): Unit = {
    queueIndex()
    val (controller, _, manager) = ControllerExample.create(config(massive = true), zk)
    manager.start()
    try {
      // a request made after start
      zk.createPersistentPath(ZkUtils.getDeleteIndexPath("t", "b"))
      // Only three replicas sit on live brokers: partition 0 on broker 1, and partition 1 on
      // brokers 2 and 1. Broker 3's replica of partition 0 cannot confirm, so the count stops at
      // three for both a and b.
      waitFor(manager.getDeletedReplicas("t", "a").size == 3 && manager.getDeletedReplicas("t", "b").size == 3)
      assertEquals(Set(PartitionAndReplica("t", 0, 1), PartitionAndReplica("t", 1, 2), PartitionAndReplica("t", 1, 1)),
        manager.getDeletedReplicas("t", "a").toSet)
      // With broker 3 unconfirmed, index a stays in deletion and its ZooKeeper node remains.
      assertTrue(manager.isIndexBeingDeleted("t", "a") && zk.pathExists(ZkUtils.getIndexPath("t", "a")))

      // broker 3 comes back; the index queued again keeps what was confirmed
      register(3)
      // refresh lets the controller see broker 3 as live before the index is queued again.
      controller.refresh()
      manager.enqueueIndexesForDeletion(mutable.Map("t" -> mutable.Set("a")))
      waitFor(!manager.isIndexBeingDeleted("t", "a") && !manager.isIndexBeingDeleted("t", "b"))
      assertFalse(zk.pathExists(ZkUtils.getDeleteIndexPath("t", "b")))
      // Completion removes the index node, its delete request and the topic's index config entry.
      assertFalse(zk.pathExists(ZkUtils.getIndexPath("t", "a")) || zk.pathExists(ZkUtils.getDeleteIndexPath("t", "a")) ||
        zk.pathExists(ZkUtils.getEntityConfigPath(ConfigType.Index, "t")))
    } finally manager.shutdown()
    assertFalse(manager.deleteIndexesThread.isRunning.get)
  }

  @Test
  def errorAndLateResponses(): Unit = {
    queueIndex()
    val callbacks = mutable.ListBuffer.empty[(Int, (AbstractResponse, Int) => Unit)]
    // This controller's request batch records each broker and callback instead of sending, so the
    // test plays the brokers' part.
    val controller = new KafkaController(config(massive = true), zk) {
      override def getRequestBatch(): ControllerBrokerRequestBatch = new ControllerBrokerRequestBatch(this) {
        override def addDeleteIndexRequestForBrokers(ids: Seq[Int], indexes: Set[TopicPartitionIndex], callback: (AbstractResponse, Int) => Unit): Unit =
          // Synchronized because the deletion thread appends while the test thread reads.
          callbacks.synchronized(ids.foreach(id => callbacks += ((id, callback))))
        override def sendRequestsToBrokers(epoch: Int): Unit = ()
      }
    }
    val manager = new IndexDeletionManager(controller, controller.config, Time.SYSTEM, new Metrics, ControllerExample.queuedIndexDeletions(zk))
    def answer(broker: Int, error: Errors, partition: Int, partitionError: Errors): Unit =
      // Calls the first callback recorded for the broker with a response carrying a top-level code
      // and one code for index a on the given partition.
      callbacks.synchronized(callbacks.find(_._1 == broker).get)._2(new DeleteIndexesResponse(error.code,
        Map(TopicPartitionIndex("t", partition, "a") -> Short.box(partitionError.code)).asJava), broker)
    manager.start()
    try {
      waitFor(callbacks.synchronized(callbacks.size) >= 3)
      answer(1, Errors.UNKNOWN, 0, Errors.NONE)
      answer(2, Errors.NONE, 1, Errors.UNKNOWN)
      // Neither answer counts: broker 1's carries a top-level error and broker 2's a
      // partition-level error.
      assertTrue(manager.getDeletedReplicas("t", "a").isEmpty)
      answer(2, Errors.NONE, 1, Errors.NONE)
      // Only a response with no error at either level marks the replica as deleted.
      assertEquals(Set(PartitionAndReplica("t", 1, 2)), manager.getDeletedReplicas("t", "a").toSet)
      // once the index is finished, a late answer leaves no state behind
      manager.completeIndexDeletion("t", "a")
      answer(1, Errors.NONE, 0, Errors.NONE)
      // The late answer for partition 0 on broker 1 must not recreate an entry for the finished
      // index.
      assertFalse(manager.indexPartitionDeleted.contains(TopicIndex("t", "a")))

      // two indexes confirmed by every replica complete in one pass
      manager.addIndexes(mutable.Map("t" -> mutable.Set("b", "t")))
      // Confirms all four replicas, including broker 3's, for indexes b and t directly, with no
      // broker response; index t shares its topic's name.
      for ((partition, replica) <- Seq((0, 1), (0, 3), (1, 2), (1, 1)); index <- Seq("b", "t"))
        manager.addDeletedReplicas(Set(TopicPartitionIndex("t", partition, index)), replica)
      manager.resumeIndexDeletionThread()
      waitFor(!manager.isIndexBeingDeleted("t", "b") && !manager.isIndexBeingDeleted("t", "t"))
    } finally manager.shutdown()
  }

  @Test
  def disabledWithoutMassiveTopics(): Unit = {
    queueIndex()
    val (_, _, manager) = ControllerExample.create(config(massive = false), zk)
    manager.start()
    // With massive topics off, the queued request's node is gone while the index itself remains,
    // nothing is queued and no deletion thread exists.
    assertFalse(zk.pathExists(ZkUtils.getDeleteIndexPath("t", "a")))
    assertTrue(zk.pathExists(ZkUtils.getIndexPath("t", "a")))
    assertTrue(manager.indexesToBeDeleted.isEmpty && manager.deleteIndexesThread == null)
    manager.shutdown()
  }
}
