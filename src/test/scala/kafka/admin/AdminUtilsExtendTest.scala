/*
 * Tests the replica-placement helpers of AdminUtilsExtend against an in-process ZooKeeper with
 * three registered brokers, and tests the pure assignment and broker-selection rules without one.
 * Choices that may vary are checked over repeated runs.
 */
package kafka.admin

import kafka.InProcessZooKeeper
import kafka.api.ApiVersion
import kafka.cluster.{Broker, EndPoint}
import kafka.common.TopicAndPartition
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.protocol.SecurityProtocol
import org.junit.Assert._
import org.junit.Test

class AdminUtilsExtendTest {

  private def endPoint(port: Int) =
    EndPoint("127.0.0.1", port, ListenerName.forSecurityProtocol(SecurityProtocol.PLAINTEXT), SecurityProtocol.PLAINTEXT)

  private def expectAdminError(body: => Unit): Unit =
    // Passes only when body throws AdminOperationException; the AssertionError from fail is not
    // caught, so a body that returns normally fails the test.
    try { body; fail("expected AdminOperationException") } catch { case _: AdminOperationException => }

  @Test
  def createTopicsOnFreeBrokersAndByCpu(): Unit = {
    val zookeeper = new InProcessZooKeeper
    val zk = zookeeper.zkUtils()
    try {
      for (id <- 1 to 3) zk.registerBrokerInZk(id, "127.0.0.1", 9000 + id, Seq(endPoint(9000 + id)), -1, None, ApiVersion.latestVersion)
      AdminUtils.createOrUpdateTopicPartitionAssignmentPathInZK(zk, "old", Map(0 -> Seq(1, 2), 1 -> Seq(1, 3)))
      // Replica counts from topic old: broker 1 holds two (partitions 0 and 1) and brokers 2 and 3
      // hold one each, so those two come first.
      assertEquals(List((2, 1), (3, 1), (1, 2)), zk.getFreeBrokerListByPartition())

      AdminUtilsExtend.createTopicUseFreeBrokers(zk, "free", 1, 2)
      // Topic free, with two replicas, lands on the two least-loaded brokers, 2 and 3, after which
      // every broker holds two replicas.
      assertEquals(Set(2, 3), zk.getReplicaAssignmentForTopics(Seq("free"))(TopicAndPartition("free", 0)).toSet)
      assertEquals(List((1, 2), (2, 2), (3, 2)), zk.getFreeBrokerListByPartition().sorted)

      val cpu = Map(1 -> 0.9, 2 -> 0.1, 3 -> 0.5)
      val chosen = AdminUtilsExtend.chooseBrokers(zk, cpu, 2).map(_.id)
      assertEquals(2, chosen.size)
      // Broker 2 has the lowest CPU figure, 0.1, and is expected first.
      assertEquals(2, chosen.head)
      assertEquals(3, AdminUtilsExtend.chooseBrokers(zk, cpu, 3).size)
      AdminUtilsExtend.createTopicByCpuUtilization(zk, "cpu", 2, 1, cpu)
      val cpuReplicas = zk.getReplicaAssignmentForTopics(Seq("cpu")).values.flatten.toSet
      assertEquals(2, cpuReplicas.size)
      assertTrue(cpuReplicas.contains(2))
    } finally { zk.close(); zookeeper.shutdown() }
  }

  @Test
  def assignmentRules(): Unit = {
    // Brokers 1 and 2 hold no replicas while 3 and 4 hold 5 and 9, so each of the four partitions
    // is expected on exactly brokers 1 and 2.
    val loaded = AdminUtilsExtend.assignReplicasToFreeBrokers(List((1, 0), (2, 0), (3, 5), (4, 9)), 4, 2)
    assertEquals((0 until 4).toSet, loaded.keySet)
    loaded.values.foreach(replicas => assertEquals(Set(1, 2), replicas.toSet))
    // With the trailing arguments 0 and 3, the keys are expected to run from 3 to 8, and six
    // single replicas over three idle brokers should give two per broker.
    val spread = AdminUtilsExtend.assignReplicasToFreeBrokers(List((1, 0), (2, 0), (3, 0)), 6, 1, 0, 3)
    assertEquals((3 until 9).toSet, spread.keySet)
    assertEquals(Map(1 -> 2, 2 -> 2, 3 -> 2), spread.values.flatten.groupBy(identity).mapValues(_.size))
    for (i <- 0 until 20) {
      // Repeated 20 times to cover varying choices among equally free brokers; each partition must
      // get three distinct brokers.
      val three = AdminUtilsExtend.assignReplicasToFreeBrokers(List((1, 0), (2, 0), (3, 0), (4, 0)), 2, 3)
      three.values.foreach(replicas => assertEquals(3, replicas.distinct.size))
    }
    // Rejected inputs: zero partitions, zero replicas, and more replicas (3) than brokers (2).
    expectAdminError(AdminUtilsExtend.assignReplicasToFreeBrokers(List((1, 0)), 0, 1))
    expectAdminError(AdminUtilsExtend.assignReplicasToFreeBrokers(List((1, 0)), 1, 0))
    expectAdminError(AdminUtilsExtend.assignReplicasToFreeBrokers(List((1, 0), (2, 0)), 1, 3))
  }

  @Test
  def chooseOneBrokerCandidates(): Unit = {
    val brokers = (1 to 3).map(id => Broker(id, Seq(endPoint(9000 + id)), None))
    // only broker 2 is under 30%
    for (i <- 0 until 20) assertEquals(2, AdminUtilsExtend.chooseOneBroker(brokers, Map(1 -> 0.5, 2 -> 0.1, 3 -> 0.9)).id)
    // none is under 30%: every broker is a candidate
    val picks = (0 until 50).map(_ => AdminUtilsExtend.chooseOneBroker(brokers, Map(1 -> 0.5, 2 -> 0.9, 3 -> 0.6)).id).toSet
    assertTrue(picks.toString, picks.size > 1 && picks.subsetOf(Set(1, 2, 3)))
    // a broker without a figure counts as idle and is taken at once
    assertEquals(3, AdminUtilsExtend.chooseOneBroker(brokers, Map(1 -> 0.1, 2 -> 0.2)).id)
  }
}
