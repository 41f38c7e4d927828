package kafka.controller

import kafka.server.{ConfigType, KafkaConfig}
import kafka.utils.{CoreUtils, Logging, ShutdownableThread, ZkUtils}
import org.apache.kafka.common.{TopicIndex, TopicPartitionIndex}
import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.requests.{AbstractResponse, DeleteIndexesResponse}
import org.apache.kafka.common.utils.Time

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

import scala.collection.mutable
import scala.collection.JavaConverters._

/**
  * Manage deletion of indexes.
  *
  * Indexes queued for deletion are sent as DeleteIndexRequests to the live replicas of their topic.
  * Each replica answers with a response holding an error code per partition; partitions reported
  * without error are recorded as deleted for that replica. Once every replica of the topic has
  * confirmed, the index is removed from memory and its paths are deleted on zk.
  *
  * The delete-index thread is only started when massive topics are enabled in the controller's config;
  * otherwise pending delete-index paths are removed from zk at construction.
  */
class IndexDeletionManager(controller: KafkaController,
                           config: KafkaConfig,
                           time: Time,
                           metrics: Metrics,
                           initialTopicIndexesToBeDeleted: mutable.Map[String, mutable.Set[String]] = mutable.Map.empty) extends Logging {
  this.logIdent = "[Partition Deletion Manager " + controller.config.brokerId + "], "
  val controllerContext = controller.controllerContext
  val isDeleteIndexesEnabled = controller.config.massiveTopicEnable
  var deleteIndexesThread: DeleteIndexesThread = null
  val deleteLock = new ReentrantLock()
  val deleteIndexesCond = deleteLock.newCondition()
  val deleteIndexStateChanged: AtomicBoolean = new AtomicBoolean(false)
  var indexesToBeDeleted: mutable.Map[String, mutable.Set[String]] = {
    // When deletion is disabled, queued delete-index paths are removed from zk and nothing is
    // tracked.
    if (isDeleteIndexesEnabled) {
      mutable.Map.empty[String, mutable.Set[String]] ++ initialTopicIndexesToBeDeleted
    } else {
      val zkUtils = controllerContext.zkUtils
      initialTopicIndexesToBeDeleted.foreach { case (topic, indexSet) =>
        indexSet.foreach { index =>
          val deleteIndexPath = ZkUtils.getDeleteIndexPath(topic, index)
          info("Removing " + deleteIndexPath + " since delete index is disabled")
          zkUtils.zkClient.delete(deleteIndexPath)
        }
      }
      mutable.Map.empty[String, mutable.Set[String]]
    }
  }
  /**
   * Confirmed replicas per queued index, each starting empty. It is empty when deletion is
   * disabled, because indexesToBeDeleted is then empty.
   */
  var indexPartitionDeleted = mutable.Map(indexesToBeDeleted.flatMap { case (topic, indexSet) =>
    indexSet.map(index => (new TopicIndex(topic, index), mutable.Set.empty[PartitionAndReplica]))
  }.toSeq: _*)

  def start(): Unit = {
    if (isDeleteIndexesEnabled) {
      deleteIndexesThread = new DeleteIndexesThread()
      if (indexesToBeDeleted.nonEmpty)
        // Indexes restored at construction need no enqueue call; raising the flag makes the first
        // wait return at once.
        deleteIndexStateChanged.set(true)
      deleteIndexesThread.start()
    }
  }

  def shutdown(): Unit = {
    // initiateShutdown is true only on the first call. The thread must then be woken from the
    // condition wait, or awaitShutdown would block.
    if (isDeleteIndexesEnabled && deleteIndexesThread.initiateShutdown()) {
      resumeIndexDeletionThread()
      deleteIndexesThread.awaitShutdown()
      indexesToBeDeleted.clear()
      indexPartitionDeleted.clear()
    }
  }

  def awaitIndexDeletionNotification(): Unit = {
    CoreUtils.inLock(deleteLock) {
      // compareAndSet consumes the signal, so each state change wakes the thread for one pass. The
      // isRunning check lets shutdown break the wait.
      while (deleteIndexesThread.isRunning.get() &&
        !deleteIndexStateChanged.compareAndSet(true, false)) {
        debug("Waiting for signal to start or continue topic deletion")
        deleteIndexesCond.await()
      }
    }
  }

  def resumeIndexDeletionThread(): Unit = {
    // The flag is set before taking the lock, so a signal sent while the thread is busy in doWork
    // is still seen on its next wait.
    deleteIndexStateChanged.set(true)
    CoreUtils.inLock(deleteLock) {
      deleteIndexesCond.signal()
    }
  }

  def enqueueIndexesForDeletion(topicIndexes: mutable.Map[String, mutable.Set[String]]): Unit = {
    if (isDeleteIndexesEnabled) {
      addIndexes(topicIndexes)
      resumeIndexDeletionThread()
    }
  }

  def hasDeletedIndexOnTopic(topic: String): Boolean = {
    if (!isDeleteIndexesEnabled) false
    else {
      CoreUtils.inLock(deleteLock) {
        indexesToBeDeleted.contains(topic)
      }
    }
  }

  /**
   * Callers must hold deleteLock.
   */
  private def markForDeleted(topic: String, index: String) =
    indexesToBeDeleted.get(topic) match {
      case Some(indexSet) => indexSet.contains(index)
      case None => false
    }

  def isIndexBeingDeleted(topic: String, index: String): Boolean = {
    if (!isDeleteIndexesEnabled) {
      false
    } else {
      CoreUtils.inLock(deleteLock) {
        markForDeleted(topic, index)
      }
    }
  }

  def getDeletedReplicas(topic: String, index: String): mutable.Set[PartitionAndReplica] = {
    CoreUtils.inLock(deleteLock) {
      indexPartitionDeleted.getOrElse(new TopicIndex(topic, index), mutable.Set.empty[PartitionAndReplica])
    }
  }

  def addDeletedReplicas(partitionsDeleted: Set[TopicPartitionIndex], replicaId: Int): Unit = {
    CoreUtils.inLock(deleteLock) {
      for (tpi <- partitionsDeleted) {
        // Responses for an index no longer queued are dropped, so a late reply cannot recreate
        // state for a completed index.
        if (markForDeleted(tpi.topic, tpi.index)) {
          val topicIndex = new TopicIndex(tpi.topic, tpi.index)
          var partitionReplicaSet = indexPartitionDeleted.getOrElse(topicIndex, mutable.Set.empty[PartitionAndReplica])
          partitionReplicaSet += PartitionAndReplica(tpi.topic, tpi.partition, replicaId)
          indexPartitionDeleted.put(topicIndex, partitionReplicaSet)
        }
      }
    }
  }

  /**
   * A topic whose last index is removed is dropped, so hasDeletedIndexOnTopic returns false for it.
   */
  def removeIndex(topic: String, index: String): Unit = {
    CoreUtils.inLock(deleteLock) {
      indexPartitionDeleted.remove(new TopicIndex(topic, index))
      indexesToBeDeleted.get(topic) match {
        case Some(indexSet) =>
          indexSet -= index
          if (indexSet.isEmpty) indexesToBeDeleted.remove(topic) else indexesToBeDeleted.put(topic, indexSet)
        case None =>
          warn("Index %s for topic %s has been removed.".format(index, topic))
      }
    }
  }

  def addIndexes(topicIndexes: mutable.Map[String, mutable.Set[String]]): Unit = {
    CoreUtils.inLock(deleteLock) {
      topicIndexes.foreach { case (topic, indexSet) =>
        indexesToBeDeleted.get(topic) match {
          case Some(curIndexSet) =>
            curIndexSet ++= indexSet
            indexesToBeDeleted.put(topic, curIndexSet)
          case None =>
            indexesToBeDeleted.put(topic, indexSet)
        }
        indexSet.foreach { index =>
          val topicIndex = new TopicIndex(topic, index)
          // Re-enqueueing an index already in progress keeps the replicas it has confirmed rather
          // than resetting them.
          indexPartitionDeleted.get(topicIndex) match {
            case Some(partAndReplicas) => {
              warn("Index %s for topic %s has been deleting, skip adding. Deleted repicas %s"
                .format(index, topic, partAndReplicas))
            }
            case None => indexPartitionDeleted.put(topicIndex, mutable.Set.empty[PartitionAndReplica])
          }
        }
      }
    }
  }

  /**
    * Invoked by the delete-index thread to delete index.
    *
    * @param topic topic name
    * @param index index name
    */
  def completeIndexDeletion(topic: String, index: String) = {
    // 1. Remove index from the in-memory deletion state
    removeIndex(topic, index)

    // 2. Delete the index path on zk
    controllerContext.zkUtils.zkClient.deleteRecursive(ZkUtils.getIndexPath(topic, index))

    // 3. Delete the index config entry on zk
    controllerContext.zkUtils.zkClient.deleteRecursive(ZkUtils.getEntityConfigPath(ConfigType.Index, topic))

    // 4. Delete delete-index path on zk
    controllerContext.zkUtils.deletePath(ZkUtils.getDeleteIndexPath(topic, index))

    info("Complete index deletion for index %s topic %s.".format(index, topic))
  }

  /**
    * Invoked with the DeleteIndexesResponse of a replica. Records the partitions whose index was
    * deleted on that replica and wakes up the delete-index thread.
    */
  private def deleteIndexCallback(deleteIndexesResponseObj: AbstractResponse, replicaId: Int): Unit = {
    val deleteIndexesResponse = deleteIndexesResponseObj.asInstanceOf[DeleteIndexesResponse]
    debug("Delete indexes callback invoked for %s".format(deleteIndexesResponse))
    val responseMap = deleteIndexesResponse.responses.asScala
    // 1. If error code not return ok, can't delete index for the moment
    // 2. All error code should be ok for a TopicPartitionIndex
    // An error on the whole response discards every per-partition result, even ones reported as
    // NONE.
    val partitionsDeleted =
    if (deleteIndexesResponse.errorCode != Errors.NONE.code) {
      Set.empty[TopicPartitionIndex]
    } else {
      responseMap.filter { case (_, error) => error == Errors.NONE.code }.keySet
    }

    if (partitionsDeleted.nonEmpty) {
      // Add delete idnexes which have been accomplished
      addDeletedReplicas(partitionsDeleted.toSet, replicaId)
      // Notify delete-index thread
      resumeIndexDeletionThread()
    }
  }

  /**
    * The only thread that sends delete-index requests to replicas. An index is completed once
    * every replica of its topic has confirmed the deletion.
    */
  class DeleteIndexesThread() extends ShutdownableThread("delete-indexes-thread-" + controller.config.brokerId, false) {

    val zkUtils = controllerContext.zkUtils
    val deletIntervalsMs = 100

    override def doWork(): Unit = {
      awaitIndexDeletionNotification()

      // Shutdown wakes the waiter; return without touching deletion state or zk.
      if (!isRunning.get)
        return

      try {
        CoreUtils.inLock(controllerContext.controllerLock) {

          // Copy indexes queued for deletion, each set too: completing an index removes it from its set
          val topicIndexesQueuedForDeletion = mutable.Map.empty[String, mutable.Set[String]] ++ indexesToBeDeleted.mapValues(_.clone())
          if (topicIndexesQueuedForDeletion.nonEmpty) {
            info("Handling deletion for topics " + topicIndexesQueuedForDeletion.mkString(","))
          }

          controller.getRequestBatch().newBatch()

          topicIndexesQueuedForDeletion.foreach { case (topic, indexSet) =>
            val replicasForTopic = controller.controllerContext.replicasForTopic(topic)
            val partitions = controllerContext.partitionsForTopic(topic)
            indexSet.foreach { index =>
              // An index completes only when every replica of every partition of its topic has
              // confirmed. With 2 partitions of 3 replicas each, six PartitionAndReplica entries
              // must be recorded before this set is empty.
              val replicasNeedToSend = replicasForTopic -- getDeletedReplicas(topic, index)
              if (replicasNeedToSend.isEmpty) {
                completeIndexDeletion(topic, index)
              } else {
                debug("Replicas need to send for index deletion: %s".format(replicasNeedToSend))
                partitions.foreach { case topcAndPartition =>
                  val replicaAssignment = controllerContext.partitionReplicaAssignment(topcAndPartition)
                  // Only live replicas that have not confirmed are sent a request. Dead replicas
                  // stay in replicasNeedToSend, so the index is not completed until they come back
                  // and confirm. Unconfirmed live replicas get the request again on every pass.
                  val liveAssignedNotSendReplicas = replicaAssignment
                    .filter(r => controllerContext.liveBrokerIds.contains(r) &&
                      replicasNeedToSend.contains(PartitionAndReplica(topic, topcAndPartition.partition, r)))

                  val partitionIndex = new TopicPartitionIndex(topic, topcAndPartition.partition, index)

                  controller.getRequestBatch.addDeleteIndexRequestForBrokers(liveAssignedNotSendReplicas,
                    Set[TopicPartitionIndex](partitionIndex), deleteIndexCallback)
                }
              }
            }
          }
          controller.getRequestBatch.sendRequestsToBrokers(controller.epoch)
        }
        // Sleeping after the controller lock is released limits passes to one per 100 ms at most.
        Thread.sleep(deletIntervalsMs)
      } catch {
        // Pending requests in the batch are dropped before resigning so they are not sent under
        // this controller.
        case e: IllegalStateException =>
          // Resign if the controller is in an illegal state
          error("Forcing the controller to resign")
          controller.getRequestBatch.clear()
          controller.getcontrollerElector.resign()
        case e: Throwable => error("Error while delete index for topic %s ".format(e))
      }
    }
  }

}
