/*
 * Decides which brokers hold the replicas of a new topic's partitions, then writes that assignment
 * to ZooKeeper. It offers two strategies. In the first, brokers are kept ordered by replica count,
 * and each partition's replicas go to the least-loaded ones, with the counts updated and the list
 * re-sorted after every partition. In the second, a set of brokers is drawn at random, weighted by
 * CPU utilization, and handed to AdminUtils.assignReplicasToBrokers. Both create methods end with
 * createOrUpdateTopicPartitionAssignmentPathInZK.
 */
package kafka.admin

import java.util.Properties

import kafka.cluster.Broker
import kafka.utils._

import collection.{Map, mutable}

object AdminUtilsExtend extends Logging {
  /**
   * Shared random source for the replica shift and the leader position in
   * assignReplicasToFreeBrokers; chooseOneBroker makes its own.
   */
  val rand = new java.util.Random

  /**
    * assign replicas to the brokers holding the fewest replicas,
    * brokerReplicaList holds (broker id, replica count) pairs
    */
  def assignReplicasToFreeBrokers(brokerReplicaList: List[(Int, Int)],
                                  nPartitions: Int,
                                  replicationFactor: Int,
                                  fixedStartIndex: Int = -1,
                                  startPartitionId: Int = -1)
  : Map[Int, Seq[Int]] = {
    if (nPartitions <= 0)
      throw new AdminOperationException("number of partitions must be larger than 0")
    if (replicationFactor <= 0)
      throw new AdminOperationException("replication factor must be larger than 0")
    // Guarantees that take(replicationFactor) below yields enough distinct brokers for every
    // replica.
    if (replicationFactor > brokerReplicaList.size)
      throw new AdminOperationException("replication factor: " + replicationFactor +
        " larger than available brokers: " + brokerReplicaList.size)
    val ret = new mutable.HashMap[Int, Seq[Int]]()
    var currentPartitionId = if (startPartitionId >= 0) startPartitionId else 0

    var curBrokerReplicaList = mutable.ListBuffer[(Int, Int)]() ++ brokerReplicaList
    // A non-negative fixedStartIndex makes the shift deterministic; createTopicUseFreeBrokers
    // passes 0.
    var nextReplicaShift = if (fixedStartIndex >= 0) fixedStartIndex else rand.nextInt(replicationFactor)
    var lastLeader = -1
    for (i <- 0 until nPartitions) {
      // The shift grows each time the partition id reaches a multiple of the broker count, so
      // follower offsets vary across rounds.
      if (currentPartitionId > 0 && (currentPartitionId % brokerReplicaList.size == 0))
        nextReplicaShift += 1
      // From the second partition on, the buffer is sorted ascending by count, so these are the
      // least-loaded brokers; the first partition relies on the caller's order.
      val brokerList = curBrokerReplicaList.take(replicationFactor)
      var firstReplicaIndex = rand.nextInt(brokerList.size)
      // Avoids giving consecutive partitions the same leader, e.g. with three brokers, if index 2
      // led last time, index 0 leads now.
      if (lastLeader == brokerList(firstReplicaIndex)._1 && brokerList.size > 1) {
        firstReplicaIndex = (firstReplicaIndex + 1) % brokerList.size
      }
      var replicaList = List(brokerList(firstReplicaIndex)._1)
      lastLeader = replicaList.head
      for (j <- 0 until replicationFactor - 1)
        // Replicas are prepended and reversed on the next line, so the chosen leader ends up
        // first.
        replicaList ::= brokerList(AdminUtils.replicaIndex(firstReplicaIndex, nextReplicaShift, j, brokerList.size))._1
      ret.put(currentPartitionId, replicaList.reverse)
      currentPartitionId = currentPartitionId + 1

      // The first replicationFactor entries are exactly the brokers just used. For example,
      // [(1,0),(2,0),(3,0)] with factor 2 becomes [(1,1),(2,1),(3,0)], then sorts to
      // [(3,0),(1,1),(2,1)].
      for (j <- 0 until replicationFactor)
        curBrokerReplicaList(j) = (curBrokerReplicaList(j)._1, curBrokerReplicaList(j)._2 + 1)
      curBrokerReplicaList = curBrokerReplicaList.sortBy(_._2)
    }
    ret.toMap
  }

  /**
    * create topic in the free brokers
    */
  def createTopicUseFreeBrokers(zkUtils: ZkUtils,
                                topic: String,
                                partitions: Int,
                                replicationFactor: Int,
                                topicConfig: Properties = new Properties) {
    val sortedByPartitionBrokerList: List[(Int, Int)] = zkUtils.getFreeBrokerListByPartition()
    val replicaAssignmentSorted = AdminUtilsExtend.assignReplicasToFreeBrokers(sortedByPartitionBrokerList, partitions, replicationFactor, 0)
    AdminUtils.createOrUpdateTopicPartitionAssignmentPathInZK(zkUtils, topic, replicaAssignmentSorted, topicConfig)
  }

  /**
    * choose one broker by the cpu utilization
    * the brokers with cpu utilization < 30% are the candidates, or all brokers if there is none
    * a candidate without cpu utilization is chosen at once, otherwise a candidate is chosen at random
    * with a probability inversely proportional to its cpu utilization.
    */
  def chooseOneBroker(allBrokers: Seq[Broker], cpuUtils: scala.collection.Map[Int, Double]): BrokerMetadata = {
    var candidates: List[(BrokerMetadata, Double)] = List()
    for (broker <- allBrokers) {
      // A broker with no reported utilization counts as 0.0, so it qualifies and is returned at
      // once below.
      val cpuUtil = cpuUtils.getOrElse(broker.id, 0.0)
      if (cpuUtil < 0.3) {
        candidates = candidates :+ ((new BrokerMetadata(broker.id, None), cpuUtil))
      }
    }
    // If no broker is under the 0.3 threshold, every broker becomes a candidate.
    if (candidates.size == 0) {
      for (broker <- allBrokers) {
        candidates = candidates :+ ((new BrokerMetadata(broker.id, None), cpuUtils.getOrElse(broker.id, 0.0)))
      }
    }

    var ranges: List[Double] = List()
    var sum: Double = 0
    var index = 0
    for (candi <- candidates) {
      val broker = candi._1
      val cpuUtil = candi._2
      // The first zero-utilization candidate wins outright, which also keeps sum / cpuUtil from
      // dividing by zero.
      if (cpuUtil == 0) {
        return candidates(index)._1
      }
      sum += cpuUtil
      ranges = ranges :+ cpuUtil
      index += 1
    }
    var total: Double = 0
    var i = 0
    var reverseRanges: List[Double] = List()
    for (cpuUtil <- ranges) {
      // Weight is inversely proportional to utilization. For example, utils 0.1 and 0.2 give sum
      // 0.3, weights 3 and 1.5 and total 4.5, so the first broker is picked with probability 2/3.
      reverseRanges = reverseRanges :+ (sum / cpuUtil)
      total = total + reverseRanges(i)
      i += 1
    }
    val rand: java.util.Random = new java.util.Random()
    var end: Double = 0
    val x: Double = rand.nextDouble() * total
    index = 0
    for (revCpuUtil <- reverseRanges) {
      end += revCpuUtil
      if (x < end) {
        return candidates(index)._1
      }
      index += 1
    }
    // Reached only if rounding leaves x not below the final cumulative end; the last candidate is
    // returned.
    candidates(index - 1)._1
  }

  /**
    * choose best brokers for the new topic
    */
  def chooseBrokers(zkUtils: ZkUtils, cpuUtils: scala.collection.Map[Int, Double], numBrokers: Int): Seq[BrokerMetadata] = {
    var allBrokers = zkUtils.getAllBrokersInCluster()
    // When the cluster has no more brokers than requested, all of them are returned and CPU is
    // ignored.
    if (allBrokers.size <= numBrokers) {
      return allBrokers.map { broker => new BrokerMetadata(broker.id, None) }.toSeq
    }
    var choices: List[BrokerMetadata] = List()
    var chooseBroker: BrokerMetadata = null
    for (i <- 0 until numBrokers) {
      chooseBroker = chooseOneBroker(allBrokers, cpuUtils)
      choices = choices :+ chooseBroker
      // Removing the chosen broker makes every draw distinct.
      allBrokers = allBrokers.filter(_.id != chooseBroker.id)
    }
    return choices
  }

  /**
    * create topic by the cpu utilization
    */
  def createTopicByCpuUtilization(zkUtils: ZkUtils,
                                  topic: String,
                                  partitions: Int,
                                  replicationFactor: Int,
                                  cpuUtils: scala.collection.Map[Int, Double],
                                  topicConfig: Properties = new Properties) {
    // The partition count is used as the number of brokers to pick, so the candidate count is at
    // most the partition count.
    val candidates = chooseBrokers(zkUtils, cpuUtils, partitions)
    val replicaAssignment = AdminUtils.assignReplicasToBrokers(candidates, partitions, replicationFactor)
    AdminUtils.createOrUpdateTopicPartitionAssignmentPathInZK(zkUtils, topic, replicaAssignment, topicConfig)
  }

}
