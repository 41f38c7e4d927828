/*
 * Periodically finds partitions queued for removal whose logs hold no data, then deletes them from
 * the cluster. A single-thread scheduler runs checkDeletedPartitionsData, which walks
 * topicPartitionsToBeDeleted under deleteLock. A topic queued for whole-topic deletion, or no
 * longer known, is dropped from the map. For any other topic, each partition's leader is found and
 * that broker is asked for earliest and latest offsets over a short-lived client. If every
 * partition is empty and every replica is online, completeDeletePartitions moves the replicas and
 * partitions through the state machines to nonexistent, notifies brokers, trims the controller
 * context and deletes the ZooKeeper paths. Controller state is read only under controllerLock,
 * while network queries run outside it.
 */
package kafka.controller

import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import kafka.api.KAFKA_0_10_1_IV2
import kafka.cluster.Broker
import kafka.common.{KafkaException, TopicAndPartition}
import kafka.server.KafkaConfig
import kafka.utils.CoreUtils.inLock
import kafka.utils.NetworkClientBlockingOps._
import kafka.utils._
import org.apache.kafka.clients.{ManualMetadataUpdater, NetworkClient}
import org.apache.kafka.common.network._
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.requests.{AbstractRequest, ListOffsetRequest, ListOffsetResponse}
import org.apache.kafka.common.{Node, TopicPartition}
import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.utils.Time
import org.apache.kafka.common.requests.AbstractRequest.Builder

import scala.collection.JavaConverters._
import scala.collection.{Seq, immutable, mutable}
import scala.util.control.ControlThrowable

/**
  * This manager is used to auto delete data of deleted partitions.
  */
class PartitionDeletionManager(controller: KafkaController,
                               config : KafkaConfig,
                               time: Time,
                               metrics: Metrics,
                               initialTopicPartitionsToBeDeleted: mutable.Map[String, Seq[Int]] = mutable.Map.empty[String, Seq[Int]]) extends Logging {

  val controllerContext = controller.controllerContext
  val partitionStateMachine = controller.partitionStateMachine
  val replicaStateMachine = controller.replicaStateMachine

  /**
   * Topic name to the partition ids still awaiting deletion. It is built as a new map, so removals
   * here leave the constructor argument untouched. Entries are removed once a topic is deleted as
   * a whole or its partitions are fully deleted.
   */
  var topicPartitionsToBeDeleted: mutable.Map[String, Seq[Int]] = mutable.Map[String, Seq[Int]]() ++ initialTopicPartitionsToBeDeleted

  /**
   * Gates start, shutdown and isPartitionToBeDeleted, so with it off nothing is scheduled and no
   * partition is reported as pending.
   */
  val isDeletePartitionEnabled = controller.config.deletePartitionEnable

  this.logIdent = "[Partition Deletion Manager " + controller.config.brokerId + "], "

  /**
   * Held for a whole check pass. controllerLock is always taken inside it, never the other way
   * round.
   */
  val deleteLock = new ReentrantLock()

  val controllerId = controller.config.brokerId

  private val socketTimeoutMs = config.controllerSocketTimeoutMs

  private val brokerRequestBatch = new ControllerBrokerRequestBatch(controller)

  /**
   * One thread, so two check passes never run at once.
   */
  private val partitionDeletionSch = new KafkaScheduler(1)

  def start() {
    if(isDeletePartitionEnabled) {
      info("starting the partition deletion scheduler.")
      partitionDeletionSch.startup()
      // The first pass runs 5 seconds after startup, then once every
      // deletePartitionCheckIntervalSeconds.
      partitionDeletionSch.schedule("partition-deletion-thread",
        () => checkDeletedPartitionsData(),
        5,
        config.deletePartitionCheckIntervalSeconds,
        TimeUnit.SECONDS)
    }
  }

  def shutdown() {
    if(isDeletePartitionEnabled) {
      partitionDeletionSch.shutdown()
      // Pending entries are discarded, so work queued before shutdown is not carried over by this
      // instance.
      topicPartitionsToBeDeleted.clear()
      info("partition deletion scheduler shutdown success.")
    }
  }

  /**
   * Builds a fresh client to one broker over the inter-broker listener, with one in-flight request
   * and no reconnect backoff. The caller must close it, as isEmptyForOneBroker does in its finally
   * block.
   */
  def createNetworkClient(broker: Broker): NetworkClient = {
    debug("Controller %d trying to connect to broker %d".format(config.brokerId, broker.id))
    val brokerEndPoint = broker.getBrokerEndPoint(ListenerName.forSecurityProtocol(config.interBrokerSecurityProtocol))
    val brokerNode = new Node(broker.id, brokerEndPoint.host, brokerEndPoint.port)
    val channelBuilder = ChannelBuilders.clientChannelBuilder(
      config.interBrokerSecurityProtocol,
      LoginType.SERVER,
      config.values,
      config.saslMechanismInterBrokerProtocol,
      config.saslInterBrokerHandshakeRequestEnable)
    // Metrics go under the group "controller-partition-check", tagged with the target broker id,
    // and received payload size is not capped.
    val selector = new Selector(
      NetworkReceive.UNLIMITED,
      config.connectionsMaxIdleMs,
      metrics,
      time,
      "controller-partition-check",
      Map("broker-id" -> broker.id.toString).asJava,
      false,
      channelBuilder
    )
    val networkClient = new NetworkClient(
      selector,
      new ManualMetadataUpdater(),
      config.brokerId.toString,
      1,
      0,
      Selectable.USE_DEFAULT_BUFFER_SIZE,
      Selectable.USE_DEFAULT_BUFFER_SIZE,
      config.requestTimeoutMs,
      time,
      false
    )
    networkClient
  }

  def checkDeletedPartitionsData() {
    inLock(deleteLock) {
      topicPartitionsToBeDeleted.foreach { topicPartitionElem =>
        val topic = topicPartitionElem._1
        val partitionList = topicPartitionElem._2
        // if topic is queued up for deletion, do not delete the partition datas immedidately, just skip it.
        // if topic is not exists in allTopics, it also is not needed to delete the partition datas immedidately.
        var isTopicDeleted = false
        // controllerLock is held only for this membership test, so the ZooKeeper and network work
        // that follows does not block the controller.
        inLock(controllerContext.controllerLock) {
          if(controller.deleteTopicManager.isTopicQueuedUpForDeletion(topic) ||
            !controllerContext.allTopics.contains(topic)) isTopicDeleted = true
        }

        if(isTopicDeleted) {
          topicPartitionsToBeDeleted.remove(topic)
          // Removes the topic's pending-partition node, because whole-topic deletion supersedes
          // partition deletion.
          controllerContext.zkUtils.zkClient.deleteRecursive(ZkUtils.getDeletePartitionsPath(topic))
          info("Topic %s is starting to be deleted, skip the partition deletion process.".format(topic))
        } else {
          checkTopicPartitionsData(topic, partitionList)
        }
      }
    }
  }

  /**
   * Groups the partitions by live leader and asks each leader whether their logs are empty. Only
   * if they are, and controller state still allows it, does it complete the deletion. Any failure
   * is logged and the topic stays queued for the next pass.
   */
  def checkTopicPartitionsData(topic: String, partitions: Seq[Int]) {

    try {
      val brokerPartitions = mutable.Map.empty[Broker, Seq[Int]]
      inLock(controllerContext.controllerLock) {
        // update again inside controllerLock
        if(!controllerContext.allTopics.contains(topic)) return

        // find the broker of every partition's leader
        partitions.foreach { partID =>
          val topicAndPartition = TopicAndPartition(topic, partID)
          // A partition with no leadership entry throws here. A leader that is not live throws
          // just below. Both end in the catch, so the topic is simply retried later.
          val leaderID = controllerContext.partitionLeadershipInfo(topicAndPartition).leaderAndIsr.leader
          // find the leader broker by the topic and partition
          controllerContext.liveBrokers.find(broker => broker.id == leaderID) match {
            case Some(leaderBroker) =>
              // Builds leader to partitions. For example, partitions 3 and 4 led by broker 1 and
              // partition 5 led by broker 2 give {1: [3, 4], 2: [5]}.
              val partList = brokerPartitions.getOrElseUpdate(leaderBroker, Seq.empty[Int])
              brokerPartitions.update(leaderBroker, partList :+ partID)
            // case leader broker was miss
            case None => throw new KafkaException("Failed to find leader broker for id: %d".format(leaderID))
          }
        }
      }

      // Offsets are queried outside controllerLock, which is why the topic is rechecked once the
      // lock is taken again.
      if(isAllDeletedPartitionDataEmpty(brokerPartitions, topic)) {
        inLock(controllerContext.controllerLock) {
          // update again inside controllerLock
          if(!controllerContext.allTopics.contains(topic)) return

          val onlineReplicasForDeletedPartitions =
            replicaStateMachine.replicasInState(topic, OnlineReplica).filter(r => partitions.contains(r.partition))

          val replicasForDeletedPartitions = controllerContext.replicasForPartition(partitions.map { partID =>
            TopicAndPartition(topic, partID)
          }.toSet)

          // Compares counts. For example, 2 partitions with 3 replicas each give 6 replicas. If
          // one broker is down, only 5 are online, deletion is skipped, and the next pass tries
          // again.
          if(replicasForDeletedPartitions.size == onlineReplicasForDeletedPartitions.size) {
            completeDeletePartitions(topic, partitions, onlineReplicasForDeletedPartitions.toSet)
          } else {
            info("Deleted partitions %s of topic %s not all replicas online, should not delete."
              .format(partitions.mkString(","), topic))
          }
        }
      } else {
        info("Deleted partitions %s of topic %s data not empty, should not delete."
          .format(partitions.mkString(","), topic))
      }
    } catch {
      // the returns above, for a topic no longer in the context, are not errors
      case ct: ControlThrowable => throw ct
      // Leaves the topic in the pending map, so the next scheduled pass repeats the whole check.
      case e: Throwable => error("Error while query some partition data for topic : %s. ".format(topic), e)
    }
  }

  /**
   * Runs with deleteLock and controllerLock held. Replicas are driven to NonExistentReplica before
   * their partitions are taken offline and removed. In-memory and broker state are updated before
   * ZooKeeper is cleaned up.
   */
  def completeDeletePartitions(topic: String, partitions: Seq[Int], replicasForDeletedPartitions: Set[PartitionAndReplica]) {
    // move the replica to offline and NonExistentReplica
    replicaStateMachine.handleStateChanges(replicasForDeletedPartitions, OfflineReplica)
    // Each transition starts from the state the previous call left, stepping from Offline through
    // deletion to NonExistent.
    replicaStateMachine.handleStateChanges(replicasForDeletedPartitions, ReplicaDeletionStarted)
    replicaStateMachine.handleStateChanges(replicasForDeletedPartitions, ReplicaDeletionSuccessful)
    replicaStateMachine.handleStateChanges(replicasForDeletedPartitions, NonExistentReplica)

    // check does topic have existent partitions
    val allPartitionsOfTopic = controllerContext.partitionsForTopic(topic)

    val partitionsTobeDeleted = partitions.map { partID =>
      TopicAndPartition(topic, partID)
    }.toSet
    // move the partition to offline and NonExistentPartition
    partitionStateMachine.handleStateChanges(partitionsTobeDeleted, OfflinePartition)
    partitionStateMachine.handleStateChanges(partitionsTobeDeleted, NonExistentPartition)
    topicPartitionsToBeDeleted.remove(topic)

    // notify live brokers
    controller.sendUpdateMetadataRequest(controllerContext.liveOrShuttingDownBrokerIds.toSeq, partitionsTobeDeleted, deletePartition = true)

    val zkUtils = controllerContext.zkUtils

    // remove partition info from partitionReplicaAssignment and partitionLeadershipInfo
    val partitionsAndReplicasForThisTopic = controllerContext.partitionReplicaAssignment.filter { r =>
      // Keeps only this topic's surviving partitions. For example, deleting partition 2 from
      // partitions 0 to 3 keeps 0, 1 and 3.
      r._1.topic.equals(topic) && (!partitions.contains(r._1.partition))
    }
    // Writes the surviving assignment back through the controller before the deleted partitions
    // leave the context.
    controller.updateAssignedReplicasForPartition(TopicAndPartition(topic, 0), partitionsAndReplicasForThisTopic)
    controllerContext.removeTopicPartitions(topic, partitions)

    // delete in zookeeper
    partitions.foreach { partID =>
      zkUtils.zkClient.deleteRecursive(ZkUtils.getTopicPartitionPath(topic, partID))
    }
    // The pending-partition node goes last, once every deleted partition's path has been removed.
    zkUtils.zkClient.deleteRecursive(ZkUtils.getDeletePartitionsPath(topic))
    info("Deleted partitions %s of topic %s succesfully.".format(partitions.mkString(","), topic))
  }

  /**
   * Returns true when every broker reports all its partitions empty. An empty map gives true,
   * because 0 equals 0. Every broker is queried even after one reports data.
   */
  def isAllDeletedPartitionDataEmpty(brokerPartitions: mutable.Map[Broker, Seq[Int]], topic: String) = {
    var brokerNum = 0
    var brokerEmptyNum = 0
    for ((broker, partitionList) <- brokerPartitions) {
      brokerNum += 1
      if(isEmptyForOneBroker(broker, partitionList, topic)){
        brokerEmptyNum += 1
      }
    }
    if(brokerNum == brokerEmptyNum) true
    else false
  }

  private def brokerReady(networkClient: NetworkClient, brokerNode: Node): Boolean = {
    try {
      if (networkClient.isReady(brokerNode, time.milliseconds()))
        true
      else {
        if (!networkClient.blockingReady(brokerNode, socketTimeoutMs)(time))
          throw new SocketTimeoutException(s"Failed to connect within $socketTimeoutMs ms")
        info("Controller %d connected to %s for sending state change requests".format(controllerId, brokerNode.toString()))
        true
      }
    } catch {
      case e: Throwable =>
        warn("Controller %d's connection to broker %s was unsuccessful".format(controllerId, brokerNode.toString()), e)
        networkClient.close(brokerNode.idString)
        false
    }
  }

  /**
   * Mutable holder filled in two passes: the earliest query sets startOffset and the latest query
   * sets endOffset.
   */
  case class PartitionDataInfo(var startOffset: Long = 0, var endOffset: Long = 0)

  /**
   * A partition counts as empty when both offsets are non-negative and equal. For example, start
   * 120 and end 120 means no messages, while start 100 and end 120 means 20 messages. Any failure
   * returns false, including a connect timeout, a partition error, or a partition missing from
   * resultMap. The finally block always closes the client.
   */
  def isEmptyForOneBroker(broker: Broker, partitionList: Seq[Int], topic: String): Boolean = {
    var networkClient: NetworkClient = null
    val resultMap = mutable.Map[TopicPartition, PartitionDataInfo]()
    try {
      networkClient = createNetworkClient(broker)
      val brokerEndPoint = broker.getBrokerEndPoint(ListenerName.forSecurityProtocol(config.interBrokerSecurityProtocol))
      val brokerNode = new Node(broker.id, brokerEndPoint.host, brokerEndPoint.port)
      // Waits up to socketTimeoutMs for the connection, and turns a timeout into an exception so
      // the catch returns false.
      if (!networkClient.blockingReady(brokerNode, socketTimeoutMs)(time))
        throw new SocketTimeoutException(s"Failed to connect within $socketTimeoutMs ms")

      // try to get earliest offset
      earliestOrLatestOffset(broker.id, networkClient, topic, partitionList, ListOffsetRequest.EARLIEST_TIMESTAMP, resultMap)
      // try to get latest offset
      earliestOrLatestOffset(broker.id, networkClient, topic, partitionList, ListOffsetRequest.LATEST_TIMESTAMP, resultMap)

      // check result for startoffset and endoffset
      var partNum = 0
      var partEmptyNum = 0
      partitionList.foreach { partID =>
        partNum += 1
        val topicPartition = new TopicPartition(topic, partID)
        val endOffset = resultMap(topicPartition).endOffset
        val startOffset = resultMap(topicPartition).startOffset
        if(endOffset >= 0 && startOffset >= 0 && endOffset == startOffset) {
          partEmptyNum += 1
        }
      }
      if(partNum == partEmptyNum) true
      else false
    } catch {
      case e: Throwable =>
        error("Error while query some partition data for topic : %s. ".format(topic), e)
        false
    } finally {
      if(networkClient != null){
        networkClient.close()
      }
    }
  }

  /**
   * Sends one ListOffset request for all the listed partitions to one broker. Protocol 0.10.1-IV2
   * and later use version 1 with target times. Older protocols use version 0 and ask for one
   * offset per partition. The result goes into startOffset for the earliest timestamp and
   * endOffset for the latest. Any partition error throws and aborts the caller's check for that
   * broker.
   */
  def earliestOrLatestOffset(brokerID: Int,
                             networkClient: NetworkClient,
                             topic: String,
                             partitionList: Seq[Int],
                             earliestOrLatest: Long,
                             resultMap: mutable.Map[TopicPartition, PartitionDataInfo]) {
    var requestBuilder: Builder[_ <: AbstractRequest] = null
    if (config.interBrokerProtocolVersion >= KAFKA_0_10_1_IV2) {
      var requestMap = immutable.Map[TopicPartition, java.lang.Long]()
      for (partID <- partitionList) {
        val topicPartition = new TopicPartition(topic, partID)
        requestMap += topicPartition -> java.lang.Long.valueOf(earliestOrLatest)
      }
      requestBuilder = new ListOffsetRequest.Builder().setTargetTimes(requestMap.asJava).setVersion(1)
    } else {
      var requestMap = immutable.Map[TopicPartition, ListOffsetRequest.PartitionData]()
      for (partID <- partitionList) {
        val topicPartition = new TopicPartition(topic, partID)
        requestMap += topicPartition -> new ListOffsetRequest.PartitionData(earliestOrLatest, 1)
      }
      requestBuilder = new ListOffsetRequest.Builder().setOffsetData(requestMap.asJava).setVersion(0)
    }

    // The request is marked as expecting a response, so blockingSendAndReceive waits for the
    // reply.
    val clientRequest = networkClient.newClientRequest(brokerID.toString, requestBuilder, time.milliseconds(), true)
    val clientResponse = networkClient.blockingSendAndReceive(clientRequest)(time)
    val response = clientResponse.responseBody.asInstanceOf[ListOffsetResponse]
    for (partID <- partitionList) {
      val topicPartition = new TopicPartition(topic, partID)
      val partitionData = response.responseData.get(topicPartition)
      val errors = Errors.forCode(partitionData.errorCode)
      if (errors == Errors.NONE) {
        val offset = {
          // A version 1 reply carries one offset, while a version 0 reply carries a list whose
          // head is used.
          if (config.interBrokerProtocolVersion >= KAFKA_0_10_1_IV2) partitionData.offset
          else partitionData.offsets.asScala.head
        }
        earliestOrLatest match {
          case ListOffsetRequest.EARLIEST_TIMESTAMP => resultMap.getOrElseUpdate(topicPartition, new PartitionDataInfo(0L, 0L)).startOffset = offset
          case ListOffsetRequest.LATEST_TIMESTAMP => resultMap.getOrElseUpdate(topicPartition, new PartitionDataInfo(0L, 0L)).endOffset = offset
        }
      } else {
        throw errors.exception
      }
    }
  }

  /**
   * True only when the feature is on and the topic's pending list contains this partition id.
   */
  def isPartitionToBeDeleted(topic: String, partition: Int): Boolean = {
      isDeletePartitionEnabled && topicPartitionsToBeDeleted.exists { topicPartition =>
        topicPartition._1.equals(topic) && topicPartition._2.contains(partition)
      }
  }
}
