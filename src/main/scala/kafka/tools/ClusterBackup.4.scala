// Part of the ClusterBackup object: the consumer trait and the topic health check,
// message sync and old consumer classes.
package kafka.tools

import java.util.concurrent.CountDownLatch

import kafka.common.OffsetMetadata
import kafka.consumer._
import kafka.metrics.KafkaMetricsGroup
import kafka.serializer.DefaultDecoder
import kafka.utils._
import org.apache.kafka.clients.producer.ProducerRecordEx
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.errors.{RetriableException, TimeoutException, UnknownServerException, WakeupException}

import scala.collection.JavaConversions._
import scala.collection.{Set, mutable}
import scala.collection.mutable.HashSet

object ClusterBackup extends Logging with KafkaMetricsGroup {
  trait ClusterBackupBaseConsumer extends BaseConsumer {
    def init()

    def hasData: Boolean

    def updateCommitMap(partitions: java.util.Collection[TopicPartition]): Unit

    def removeOffsetForTopic(partitions: java.util.Collection[TopicPartition]): Unit

    def addTopicListeners(newTopicList: List[String]): Unit

    /**
     * Returns the subset actually resumed; the caller drops only those from its pending set.
     */
    def resume(topicPartitions: List[TopicPartition]): Set[TopicPartition]

    /**
     * Called with the offset of a record whose send failed with a retriable error.
     */
    def failedProduced(topicPartition: TopicPartition, offset: Long): Unit
  }

  class TopicHealthCheckThread extends Thread with KafkaMetricsGroup with Logging {
    private val threadName = "[" + pId + "]" + s" [topic-health-check-thread]"
    private val shutdownLatch = new CountDownLatch(1)

    this.logIdent = "%s ".format(threadName)

    setName(threadName)

    @volatile private var shuttingDown: Boolean = false

    override def run() {
      val recoveryPartitions = new HashSet[TopicPartition]()
      while (true) {
        if (shuttingDown) {
          shutdownLatch.countDown
          info("Topic health check stop.")
          return
        }
        if (!failTpProducerMap.isEmpty) {
          try {
            // The map is copied under the lock so the ZooKeeper and producer calls below run
            // without holding it.
            val failTopicPartitions = failTopicPartitionLock synchronized {
              failTpProducerMap.toMap
            }
            val allTopics = srcZkUtils.getAllTopics()
            debug(s"current failed topic-partition list: ${failTopicPartitions.keySet}")
            failTopicPartitions.foreach(tpr => {
              if (allTopics.contains(tpr._1.topic())) {
                val now = System.currentTimeMillis()
                // The map value is (retry count, earliest next check time in ms), so a partition
                // is only rechecked once its time has passed.
                if (now >= tpr._2._2) {
                  if (producer.isTopicPartitionValid(tpr._1)) {
                    CoreUtils.inLock(resumeTopicPartitionsLock) {
                      toResumeTopicPartitions.add(tpr._1)
                    }
                    recoveryPartitions.add(tpr._1)
                  } else {
                    // back off exponentially until the retry limit, then block for the maximum time
                    val nextRetryTimes = if (tpr._2._1 > maxRetryTimes) {
                      (tpr._2._1 + 1, System.currentTimeMillis() + maxRetryBlockMs)
                    } else {
                      (tpr._2._1 + 1, (System.currentTimeMillis() + math.pow(2, tpr._2._1) * 1000).toLong)
                    }
                    // The retry count just read is over maxRetryTimes, so the wait is
                    // maxRetryBlockMs; otherwise it doubles per retry, e.g. count 3 waits 2^3 *
                    // 1000 = 8000 ms.
                    failTopicPartitionLock synchronized {
                      failTpProducerMap.put(tpr._1, nextRetryTimes)
                    }
                  }
                }
              } else {
                // A failed partition whose topic no longer exists in the source cluster is dropped
                // rather than retried.
                recoveryPartitions.add(tpr._1)
              }
            })
            if (recoveryPartitions.nonEmpty) {
              failTopicPartitionLock synchronized {
                recoveryPartitions.foreach(key => {
                  failTpProducerMap.remove(key)
                })
              }
              info(s"remove from failed list because of topic deletion or state changed: $recoveryPartitions")
            }
          } catch {
            case e: Exception =>
              warn(s"exception while handle topic health check ${e.getMessage}")
          } finally {
            // Cleared even after an exception, so the next pass never removes partitions found in
            // an earlier pass.
            recoveryPartitions.clear()
          }
        }
        // Shutdown is only noticed at the top of the loop, so it can lag by this 2000 ms sleep
        // plus one pass.
        Thread.sleep(2000)
      }
    }

    def shutdown() {
      try {
        info("Topic health check shutting down.")
        shuttingDown = true
      }
      catch {
        case ie: InterruptedException => warn("Interrupt during shutdown of the topic health check thread shutdown.")
      }
    }

    def awaitShutdown() {
      try {
        shutdownLatch.await()
        info("Topic health check thread shutdown complete.")
      }
      catch {
        case ie: InterruptedException => warn("Shutdown of the topic health check thread interrupted")
      }
    }
  }

  class MessageSyncThread(clusterBackupConsumer: ClusterBackupBaseConsumer, val threadId: Int) extends Thread with KafkaMetricsGroup with Logging {
    private val threadName = "[" + pId + "]" + s" [message-sync-thread-$threadId]"
    private val shutdownLatch = new CountDownLatch(1)
    private var lastOffsetCommitMs = System.currentTimeMillis()
    this.logIdent = "%s ".format(threadName)

    setName(threadName)

    @volatile private var shuttingDown: Boolean = false

    override def run() {
      info("Starting message sync thread")
      try {
        clusterBackupConsumer.init()

        var produceSuccess = true
        while (!exitingOnSendFailure && !shuttingDown) {
          try {
            while (!exitingOnSendFailure && !shuttingDown && clusterBackupConsumer.hasData) {
              produceSuccess = true
              // tryLock keeps this thread from waiting on the health check; if the lock is busy
              // the resume is tried on a later message.
              if (!toResumeTopicPartitions.isEmpty && resumeTopicPartitionsLock.tryLock()) {
                try {
                  val resumed: Set[TopicPartition] = clusterBackupConsumer.resume(toResumeTopicPartitions.toList)
                  // Only partitions the consumer actually resumed are removed; the rest stay
                  // queued for a later attempt.
                  resumed.foreach(toResumeTopicPartitions.remove(_))
                  if (resumed.nonEmpty) {
                    info(s"resume to consume topic-partitions $resumed")
                  }
                } finally resumeTopicPartitionsLock.unlock
              }
              val data = clusterBackupConsumer.receive()
              if (data != null) {
                trace("Sending message with value size %d and offset %d".format(data.value.length, data.offset))
                val records = messageHandler.handle(data).iterator
                // After a failed send the remaining records from this message are not sent, and
                // offsets are flushed and committed at once.
                while (produceSuccess && records.hasNext) {
                  if (useNewConsumer) {
                    produceSuccess = doSend(records.next())
                  } else {
                    producer.send(records.next(), clusterBackupConsumer)
                  }
                }
              }
              maybeFlushAndCommitOffsets(!produceSuccess)
            }
          } catch {
            // A wakeup only ends the inner loop; the outer loop rechecks the shutdown flags and
            // keeps consuming.
            case cwe: WakeupException =>
              trace("Caught ConsumerWakeupException, continue iteration.")
          }
        }
      } catch {
        case t: Throwable =>
          exitingOnSendFailure = true
          fatal("Message sync thread failure due to ", t)
      } finally {
        CoreUtils.swallow(anonfunRun1())
        info("Shutting down consumer connectors.")
        CoreUtils.swallow(clusterBackupConsumer.stop())
        CoreUtils.swallow(clusterBackupConsumer.cleanup())
        shutdownLatch.countDown()
        info("Message sync thread stopped")
        // Any exit of this thread outside a global shutdown, including a normal one, stops the
        // whole process.
        if (!isShuttingdown.get()) {
          fatal("Message sync thread exited abnormally, stopping the whole cluster backup.")
          System.exit(-1)
        }
      }
    }

    def maybeFlushAndCommitOffsets(force: Boolean = false) {
      if (force || System.currentTimeMillis - lastOffsetCommitMs > offsetCommitIntervalMs) {
        debug("Committing consumer offset automatically.")
        // The producer is flushed before offsets are committed, so the commit follows the sends
        // made so far.
        producer.flush()
        commitOffsets(clusterBackupConsumer)
        lastOffsetCommitMs = System.currentTimeMillis
      }
    }

    def shutdown() {
      try {
        info("shutting down")
        shuttingDown = true
        clusterBackupConsumer.stop()
      }
      catch {
        case ie: InterruptedException => warn("Interrupt during shutdown of the message sync thread")
      }
    }

    def awaitShutdown() {
      try {
        shutdownLatch.await()
        info("Message sync thread shutdown complete")
      }
      catch {
        case ie: InterruptedException => warn("Shutdown of the message sync thread interrupted")
      }
    }

    private def doSend(record: ProducerRecordEx[Array[Byte], Array[Byte]]): Boolean = {
      try {
        producer.send(record, clusterBackupConsumer)
        true
      } catch {
        // Timeout and retriable failures are reported to the consumer and return false rather than
        // ending the thread.
        case e: TimeoutException =>
          val tp = new TopicPartition(record.topic, record.partition)
          clusterBackupConsumer.failedProduced(tp, record.offset())
          warn(s"Produce failed. $tp --> ${record.offset()}. ${e.getMessage}")
          false
        case e: RetriableException =>
          val tp = new TopicPartition(record.topic, record.partition)
          clusterBackupConsumer.failedProduced(tp, record.offset())
          warn(s"Produce failed. $tp --> ${record.offset()}. ${e.getMessage}")
          false
        // Rethrown with the topic-partition added; the outer catch in run then sets
        // exitingOnSendFailure and the process exits.
        case e: UnknownServerException =>
          val tp = new TopicPartition(record.topic, record.partition)
          throw new UnknownServerException(s"send $tp failed. ${e.getMessage}", e.getCause)
        case e: Throwable =>
          throw e
      }
    }
  }

  class ClusterBackupOldConsumer(connector: ZookeeperConsumerConnector, filterSpec: TopicFilter) extends ClusterBackupBaseConsumer {
    private var iter: ConsumerIterator[Array[Byte], Array[Byte]] = null
    private val offsets = new mutable.HashMap[TopicPartition, Long]()

    override def init() {
      // Creating one stream per each connector instance
      val streams = connector.createMessageStreamsByFilter(filterSpec, 1, new DefaultDecoder(), new DefaultDecoder())
      // Exactly one stream is requested above, so any other count means the connector misbehaved.
      require(streams.size == 1)
      val stream = streams(0)
      iter = stream.iterator()
    }

    override def addTopicListeners(newTopicList: List[String]): Unit = {
      //Ignore
    }

    override def hasData: Boolean = {
      iter.hasNext()
    }

    override def receive(): BaseConsumerRecord = {
      try {
        val messageAndMetadata = iter.next()
        totalRecvMessages.addAndGet(1)
        totalRecvBytes.addAndGet(messageAndMetadata.message.length)
        val tp = new TopicPartition(messageAndMetadata.topic, messageAndMetadata.partition)
        // Stores the next offset to consume, not the one just read, e.g. a message at offset 41
        // stores 42.
        offsets.put(tp, messageAndMetadata.offset + 1)
        BaseConsumerRecord(messageAndMetadata.topic,
          messageAndMetadata.partition,
          messageAndMetadata.offset,
          messageAndMetadata.timestamp,
          messageAndMetadata.timestampType,
          messageAndMetadata.key,
          messageAndMetadata.message)
      } catch {
        // A consumer timeout gives null, which the sync loop skips before sending.
        case cte: ConsumerTimeoutException =>
          //this is ok
          null
      }
    }

    override def stop() {
      //Do nothing
      //connector.shutdown() would be called in cleanup
    }

    override def cleanup() {
      connector.shutdown()
    }

    /**
     * Offsets are copied into commitOffsetsMap and then cleared, so each commit only carries
     * partitions read since the previous one.
     */
    override def commit() {
      connector.commitOffsets
      offsets.foreach(tpr => {
        commitOffsetsMap.put(tpr._1, tpr._2)
      })
      offsets.clear()
    }

    override def updateCommitMap(partitions: java.util.Collection[TopicPartition]) = {
      partitions foreach (partition => {
        val offset = fetchOffsetFromZooKeeper(partition, groupIdString)
        // Partitions with no valid offset stored in ZooKeeper are left out of commitOffsetsMap.
        if (offset != OffsetMetadata.InvalidOffset) {
          commitOffsetsMap.put(partition, offset)
        }
      })
    }

    override def removeOffsetForTopic(partitions: java.util.Collection[TopicPartition]) {
      //Ignore
    }

    override def resume(topicPartitions: List[TopicPartition]): Set[TopicPartition] = {
      //Ignore
      Set.empty
    }

    /**
      * need to do nothing with old consumer.
      *
      * @param topicPartition topic partition
      * @param offset         offset
      */
    override def failedProduced(topicPartition: TopicPartition, offset: Long): Unit = {

    }
  }

}
