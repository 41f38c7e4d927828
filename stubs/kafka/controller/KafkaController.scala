package kafka.controller

/*
 * Stand-in for the fork's controller, as the partition and index deletion managers use it: the
 * controller context filled from ZooKeeper through Kafka's ZkUtils (topics, assignments, leaders
 * and ISR, live brokers), plain replica and partition state machines, the topic deletion queue
 * and the request batch. It commands no broker: metadata updates are only logged, and the fork's
 * DeleteIndexes request, which a stock broker does not serve, is answered here for each live
 * broker it is sent to. Kafka's own controller classes are not used; its plain data types
 * (PartitionAndReplica, the replica and partition states, LeaderIsrAndControllerEpoch) are.
 */

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import kafka.cluster.Broker
import kafka.common.TopicAndPartition
import kafka.server.KafkaConfig
import kafka.utils.CoreUtils.inLock
import kafka.utils.{KafkaScheduler, Logging, ZkUtils}
import org.apache.kafka.common.TopicPartitionIndex
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.requests.{AbstractResponse, DeleteIndexesResponse}

import scala.collection.JavaConverters._
import scala.collection.mutable

class ControllerContext(val zkUtils: ZkUtils) {
  val controllerLock = new ReentrantLock()
  var allTopics: Set[String] = Set.empty
  var partitionReplicaAssignment: mutable.Map[TopicAndPartition, Seq[Int]] = mutable.Map.empty
  var partitionLeadershipInfo: mutable.Map[TopicAndPartition, LeaderIsrAndControllerEpoch] = mutable.Map.empty
  var liveBrokers: Set[Broker] = Set.empty

  /** Reads topics, assignments, leaders and ISR, and live brokers from ZooKeeper. */
  def refresh(): Unit = {
    allTopics = zkUtils.getAllTopics().toSet
    partitionReplicaAssignment = zkUtils.getReplicaAssignmentForTopics(allTopics.toSeq)
    partitionLeadershipInfo = zkUtils.getPartitionLeaderAndIsrForTopics(zkUtils.zkClient, partitionReplicaAssignment.keySet)
    liveBrokers = zkUtils.getAllBrokersInCluster().toSet
  }

  def liveBrokerIds: Set[Int] = liveBrokers.map(_.id)

  def liveOrShuttingDownBrokerIds: Set[Int] = liveBrokerIds

  def partitionsForTopic(topic: String): Set[TopicAndPartition] = partitionReplicaAssignment.keySet.filter(_.topic == topic).toSet

  def replicasForTopic(topic: String): Set[PartitionAndReplica] =
    partitionReplicaAssignment.filter(_._1.topic == topic).flatMap { case (tp, replicas) =>
      replicas.map(PartitionAndReplica(tp.topic, tp.partition, _)) }.toSet

  def replicasForPartition(partitions: Set[TopicAndPartition]): Set[PartitionAndReplica] =
    partitions.flatMap(tp => partitionReplicaAssignment.getOrElse(tp, Nil).map(PartitionAndReplica(tp.topic, tp.partition, _)))

  def removeTopicPartitions(topic: String, partitions: Seq[Int]): Unit = partitions.foreach { p =>
    partitionReplicaAssignment.remove(TopicAndPartition(topic, p))
    partitionLeadershipInfo.remove(TopicAndPartition(topic, p))
  }
}

/** Replica states: a replica on a live broker is online, any other offline, until changed. */
class ReplicaStateMachine(controller: KafkaController) {
  private val states = mutable.Map.empty[PartitionAndReplica, ReplicaState]

  def refresh(): Unit = {
    val context = controller.controllerContext
    for (replica <- context.partitionReplicaAssignment.keySet.flatMap(tp => context.replicasForPartition(Set(tp))))
      states.getOrElseUpdate(replica, if (context.liveBrokerIds.contains(replica.replica)) OnlineReplica else OfflineReplica)
  }

  def handleStateChanges(replicas: Set[PartitionAndReplica], targetState: ReplicaState): Unit =
    replicas.foreach(r => if (targetState == NonExistentReplica) states.remove(r) else states.put(r, targetState))

  def replicasInState(topic: String, state: ReplicaState): Set[PartitionAndReplica] =
    states.filter { case (r, s) => r.topic == topic && s == state }.keySet.toSet
}

class PartitionStateMachine(controller: KafkaController) {
  private val states = mutable.Map.empty[TopicAndPartition, PartitionState]

  def handleStateChanges(partitions: Set[TopicAndPartition], targetState: PartitionState): Unit =
    partitions.foreach(p => if (targetState == NonExistentPartition) states.remove(p) else states.put(p, targetState))
}

/** The topics queued for deletion under /admin/delete_topics. */
class TopicDeletionManager(controller: KafkaController) {
  def isTopicQueuedUpForDeletion(topic: String): Boolean =
    controller.controllerContext.zkUtils.pathExists(ZkUtils.getDeleteTopicPath(topic))
}

class ZookeeperLeaderElector(controller: KafkaController) extends Logging {
  def resign(): Boolean = { info("Controller " + controller.config.brokerId + " resigns"); true }
}

/** Collects the requests of one pass; DeleteIndexes requests are answered as a broker would. */
class ControllerBrokerRequestBatch(controller: KafkaController) extends Logging {
  private val deleteIndexRequests = mutable.ListBuffer.empty[(Int, Set[TopicPartitionIndex], (AbstractResponse, Int) => Unit)]

  def newBatch(): Unit = {
    if (deleteIndexRequests.nonEmpty) throw new IllegalStateException("Controller to broker state change requests batch is not empty")
  }

  def clear(): Unit = deleteIndexRequests.clear()

  def addDeleteIndexRequestForBrokers(brokerIds: Seq[Int], indexes: Set[TopicPartitionIndex],
                                      callback: (AbstractResponse, Int) => Unit): Unit =
    brokerIds.foreach(id => deleteIndexRequests += ((id, indexes, callback)))

  def sendRequestsToBrokers(controllerEpoch: Int): Unit = {
    val requests = deleteIndexRequests.toList
    deleteIndexRequests.clear()
    for ((brokerId, indexes, callback) <- requests if controller.controllerContext.liveBrokerIds.contains(brokerId)) {
      info(s"DeleteIndexes $indexes to broker $brokerId")
      callback(new DeleteIndexesResponse(Errors.NONE.code, indexes.map(_ -> Short.box(Errors.NONE.code)).toMap.asJava), brokerId)
    }
  }
}

class KafkaController(val config: KafkaConfig, zkUtils: ZkUtils) extends Logging {
  val controllerContext = new ControllerContext(zkUtils)
  val replicaStateMachine = new ReplicaStateMachine(this)
  val partitionStateMachine = new PartitionStateMachine(this)
  val deleteTopicManager = new TopicDeletionManager(this)
  private val requestBatch = new ControllerBrokerRequestBatch(this)
  private val elector = new ZookeeperLeaderElector(this)
  private val scheduler = new KafkaScheduler(1, "controller-refresh-")
  val epoch = 1

  refresh()

  /** Refreshes the context from ZooKeeper every second. */
  def startup(): Unit = {
    scheduler.startup()
    scheduler.schedule("controller-refresh", () => refresh(), 1000, 1000, TimeUnit.MILLISECONDS)
  }

  def shutdown(): Unit = scheduler.shutdown()

  def refresh(): Unit = inLock(controllerContext.controllerLock) {
    controllerContext.refresh()
    replicaStateMachine.refresh()
  }

  def getRequestBatch(): ControllerBrokerRequestBatch = requestBatch

  def getcontrollerElector: ZookeeperLeaderElector = elector

  def sendUpdateMetadataRequest(brokers: Seq[Int], partitions: Set[TopicAndPartition], deletePartition: Boolean = false): Unit =
    info(s"UpdateMetadata to brokers ${brokers.mkString(",")} for partitions ${partitions.mkString(",")}" +
      (if (deletePartition) " (deleted)" else ""))

  /** Writes the topic's whole assignment to ZooKeeper and to the context. */
  def updateAssignedReplicasForPartition(topicAndPartition: TopicAndPartition,
                                         assignment: collection.Map[TopicAndPartition, Seq[Int]]): Unit = {
    zkUtils.updatePersistentPath(ZkUtils.getTopicPath(topicAndPartition.topic),
      zkUtils.replicaAssignmentZkData(assignment.map { case (tp, replicas) => tp.partition.toString -> replicas }))
    controllerContext.partitionReplicaAssignment ++= assignment
  }
}
