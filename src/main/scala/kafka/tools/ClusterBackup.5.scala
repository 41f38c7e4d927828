package kafka.tools

import java.util
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import java.util.{Collections, Properties}

import kafka.consumer.{BaseConsumer, BaseConsumerRecord, ConsumerThreadId}
import kafka.utils.{CoreUtils, Logging}
import org.apache.kafka.clients.consumer._
import org.apache.kafka.clients.producer.internals.ErrorLoggingCallback
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerConfig, ProducerRecordEx, RecordMetadata}
import org.apache.kafka.common.errors.{OffsetDuplicateException, RetriableException, TimeoutException}
import org.apache.kafka.common.TopicPartition

import scala.collection.JavaConverters._
import scala.collection._

object ClusterBackup extends Logging {

  /**
    * rebalance listener for the new consumer
    */
  class InternalRebalanceListenerForNewConsumer(clusterBackupConsumer: ClusterBackupBaseConsumer, customRebalanceListener: Option[ConsumerRebalanceListener])
    extends ConsumerRebalanceListener {

    /**
     * The flush comes first, so records already handed to the producer are sent or failed before
     * offsets are committed. Revoked partitions leave commitOffsetsMap only after that commit.
     */
    override def onPartitionsRevoked(partitions: java.util.Collection[TopicPartition]) {
      debug("revoked partitions: " + partitions)
      producer.flush()
      commitOffsets(clusterBackupConsumer)
      partitions.asScala.foreach(commitOffsetsMap.remove(_))
      customRebalanceListener.foreach(_.onPartitionsRevoked(partitions))
    }

    override def onPartitionsAssigned(partitions: java.util.Collection[TopicPartition]) {
      debug("assigned partitions: " + partitions)
      clusterBackupConsumer.updateCommitMap(partitions)
      customRebalanceListener.foreach(_.onPartitionsAssigned(partitions))
    }
  }

  class InternalRebalanceListenerForOldConsumer(clusterBackupConsumer: ClusterBackupBaseConsumer, customRebalanceListener: Option[kafka.javaapi.consumer.ConsumerRebalanceListener])
    extends kafka.javaapi.consumer.ConsumerRebalanceListener {

    override def beforeReleasingPartitions(partitionOwnership: java.util.Map[String, java.util.Set[java.lang.Integer]]) {
      // Same order as the new consumer's listener: flush, commit, and only then release ownership.
      producer.flush()
      commitOffsets(clusterBackupConsumer)
      partitionOwnership.asScala.map(anonfunBeforeReleasingPartitions1(this))
      customRebalanceListener.foreach(_.beforeReleasingPartitions(partitionOwnership))
    }

    override def beforeStartingFetchers(consumerId: String, partitionAssignment: java.util.Map[String, java.util.Map[java.lang.Integer, ConsumerThreadId]]) {
      // Every partition of every assigned topic goes into one set, so updateCommitMap sees the
      // whole assignment at once.
      val partitions: Set[TopicPartition] = partitionAssignment.asScala.map(anonfun12(this)).flatten.toSet
      clusterBackupConsumer.updateCommitMap(partitions.asJava)
      customRebalanceListener.foreach(_.beforeStartingFetchers(consumerId, partitionAssignment))
    }
  }

  trait ClusterBackupMessageHandler {
    def handle(record: BaseConsumerRecord): util.List[ProducerRecordEx[Array[Byte], Array[Byte]]]
  }

  class ClusterBackupProducer(val producerProps: Properties) {

    var clientId = producerProps.getProperty(ProducerConfig.CLIENT_ID_CONFIG)

    // With no configured client id, a nanoTime-based id is made and written back into the
    // properties with the prefix. A configured id is prefixed only in the clientId field.
    if (null == clientId) {
      clientId = System.nanoTime().toString
      producerProps.setProperty(ProducerConfig.CLIENT_ID_CONFIG, "__system_clusterbackup" + clientId)
    } else {
      clientId = "__system_clusterbackup" + clientId
    }

    /**
     * The default is async. Only the exact value "sync" makes each send block.
     */
    val sync = producerProps.getProperty("producer.type", "async").equals("sync")

    val producer = new KafkaProducer[Array[Byte], Array[Byte]](producerProps)

    def send(record: ProducerRecordEx[Array[Byte], Array[Byte]], consumer: ClusterBackupBaseConsumer) {
      if (ClusterBackup.configSyncEnable) {
        var numPartitions = producer.partitionsFor(record.topic).size
        // The send waits until the destination topic has the record's partition number. It sleeps
        // 3 s between metadata lookups.
        while (record.partition() < 0 || record.partition() >= numPartitions) {
          info(String.format("Partitions[%d] of %s is not in the range [0...%d).", record.partition(), record.topic, numPartitions))
          Thread.sleep(3000L)
          numPartitions = producer.partitionsFor(record.topic).size
        }
      }

      if (sync) {
        // A blocking get throws a failed send to the caller, so no callback is involved.
        this.producer.send(record, null).get()
      } else {
        this.producer.send(record, new ClusterBackupProducerCallback(record, consumer))
      }
      // The counters grow when a send is issued, not when it is acknowledged.
      ClusterBackup.totalSendMessages.addAndGet(1)
      ClusterBackup.totalSendBytes.addAndGet(record.value.length);
    }

    def flush() = this.producer.flush()

    def close() {
      this.producer.close()
    }

    def close(timeout: Long) { this.producer.close(timeout, TimeUnit.MILLISECONDS) }

    def isTopicPartitionValid(tp: TopicPartition): Boolean = {
      try {
        val tps = producer.partitionsFor(tp.topic).asScala.map(part =>
          (part.partition().toInt, Option(part.leader()))).toMap

        // A partition is valid only if its index is below the partition count and it has a leader.
        // Only a metadata timeout returns false; other exceptions propagate.
        tp.partition >= 0 && tp.partition < tps.size && tps(tp.partition).nonEmpty
      } catch {
        case e: TimeoutException =>
          debug("check tp " + tp + " failed. " + e.getMessage)
          false
      }
    }

  }

  class ClusterBackupProducerCallback(record: ProducerRecordEx[Array[Byte], Array[Byte]], consumer: ClusterBackupBaseConsumer)
    extends ErrorLoggingCallback(record.topic, record.key, record.value, false) {
    /**
     * A duplicate offset is only logged and not re-consumed. A retriable error makes the consumer
     * seek back. Any other error closes the producer at once if abortOnSendFailure is set. Every
     * failure path counts as a dropped message.
     */
    override def onCompletion(metadata: RecordMetadata, exception: Exception) {
      if (exception != null) {
        super.onCompletion(metadata, exception)
        if (exception.isInstanceOf[OffsetDuplicateException]) {
          val tp = new TopicPartition(record.topic(), record.partition())
          warn(s"produce to $tp found duplicate offset ${record.offset()}, will skip this message and retry next. ${exception.getMessage}")
        } else if (exception.isInstanceOf[RetriableException]) {
          val tp = new TopicPartition(record.topic(), record.partition())
          consumer.failedProduced(tp, record.offset())
          warn(s"Produce failed. $tp --> ${record.offset()}. ${exception.getMessage}")
        } else if (abortOnSendFailure) {
          info("Closing producer due to send " + record.topic() + "-" + record.partition() + " failure.", exception)
          ClusterBackup.exitingOnSendFailure = true
          producer.close(0)
        }
        ClusterBackup.numDroppedMessages.incrementAndGet()
      }
    }
  }

  /**
    * Wraps every consumed record into a single producer record that keeps its partition and offset.
    */
  object defaultClusterBackupMessageHandler extends ClusterBackupMessageHandler {
    def handle(record: BaseConsumerRecord): java.util.List[ProducerRecordEx[Array[Byte], Array[Byte]]] = {
      // The source partition and offset are kept, so each record goes to the same partition number
      // on the destination.
      val producerRecordEx = new ProducerRecordEx[Array[Byte], Array[Byte]](record.topic, record.partition, record.key, record.value, record.offset)
      Collections.singletonList(producerRecordEx)
    }
  }

  class ClusterBackupNewConsumer(consumer: Consumer[Array[Byte], Array[Byte]], customRebalanceListener: Option[ConsumerRebalanceListener], topicList: List[String] = backupTopicsList)
    extends ClusterBackupBaseConsumer {

    var recordIter: java.util.Iterator[ConsumerRecord[Array[Byte], Array[Byte]]] = null
    var consumedRecords: ConsumerRecords[Array[Byte], Array[Byte]] = null
    var consumedPartitions = Set[TopicPartition]()
    var inSendTopicPartition: TopicPartition = _
    val failedProducedTopicPartitionLock = new ReentrantLock()
    var failedProducedTopicPartitionOffsets = mutable.Map[TopicPartition, Long]()
    private val offsets = new mutable.HashMap[TopicPartition, Long]()

    override def init() {
      debug("Initiating new consumer")
      addTopicListeners(topicList)
    }

    override def addTopicListeners(addTopicList: List[String]) {
      // Waking the consumer breaks a poll that holds addTopicListenerLock. The loop keeps waking
      // it until tryLock succeeds.
      this.consumer.wakeup() // first wake up the consumer thread if it is fetching message.
      var isSubscribe = false
      while (!isSubscribe) {
        // stop the fetcher thread and do not let it start fetcher again.
        if (addTopicListenerLock.tryLock(4, TimeUnit.MILLISECONDS)) {
          try {
            val consumerRebalanceListener = new InternalRebalanceListenerForNewConsumer(this, customRebalanceListener)
            consumer.subscribe(addTopicList.asJava, consumerRebalanceListener)
          } finally {
            addTopicListenerLock.unlock()
            // This is set in finally, so the loop ends even if subscribe throws. The exception
            // still propagates.
            isSubscribe = true
          }
        } else {
          consumer.wakeup() // wake the consumer thread if it is fetching message, and give the lock to it.
        }
      }
    }

    /**
      * @return always true
      */
    override def hasData(): Boolean = true

    def receive(): BaseConsumerRecord = {

      val record: ConsumerRecord[Array[Byte], Array[Byte]] = CoreUtils.inLock(addTopicListenerLock) {
        // With no subscription, null is returned without polling. Callers must handle a null
        // record.
        if (consumer.subscription().size() == 0) {
          return null
        }
        // Failed offsets are applied before reading, so no buffered record of a seeked-back
        // partition is returned.
        commitFailedTopicPartition()
        if (recordIter == null || !recordIter.hasNext) {
          // Poll again only after every partition of the previous batch has been drained.
          // Partitions are served one at a time.
          if (consumedPartitions.isEmpty) {
            consumedRecords = consumer.poll(100)
            consumedPartitions = consumedRecords.partitions().asScala.toSet
          }

          if (consumedPartitions.isEmpty) {
            return null
          }
          inSendTopicPartition = consumedPartitions.head
          consumedPartitions = consumedPartitions.drop(1)
          recordIter = consumedRecords.records(inSendTopicPartition).iterator()
        }
        recordIter.next()
      }

      ClusterBackup.totalRecvMessages.addAndGet(1)
      ClusterBackup.totalRecvBytes.addAndGet(record.value.length)
      val tp = new TopicPartition(record.topic, record.partition)
      // The next offset to consume is stored. For example, a record at offset 41 stores 42.
      offsets.put(tp, record.offset + 1)
      new BaseConsumerRecord(record.topic,
        record.partition,
        record.offset,
        record.timestamp,
        record.timestampType,
        record.key,
        record.value)
    }

    def stop() {
      this.consumer.wakeup()
    }

    def cleanup() {
      this.consumer.close()
    }

    def commit() {
      CoreUtils.inLock(addTopicListenerLock) {
        anonfunCommit1(this)
      }
    }

    def updateCommitMap(partitions: java.util.Collection[TopicPartition]) {
      partitions.asScala.foreach(
        partition => {
          val offsetMetadata = consumer.committed(partition)
          // Partitions with no committed offset are left out of the map.
          if (offsetMetadata != null)
            commitOffsetsMap.put(partition, offsetMetadata.offset)
        })
    }

    def removeOffsetForTopic(partitions: java.util.Collection[TopicPartition]) {
      partitions.asScala.foreach(offsets.remove(_))
    }

    def resume(topicPartitions: List[TopicPartition]): Set[TopicPartition] = {
      CoreUtils.inLock(addTopicListenerLock)(anonfunResume1(this, topicPartitions))
    }

    def failedProduced(topicPartition: TopicPartition, offset: Long) {
      CoreUtils.inLock(failedProducedTopicPartitionLock) {
        val currentFailedOffset = failedProducedTopicPartitionOffsets.get(topicPartition)
        // Only the lowest failed offset per partition is kept. For example, failures at 120 and
        // then 115 keep 115, and a later 130 is ignored.
        if (!currentFailedOffset.isDefined || currentFailedOffset.get > offset) {
          failedProducedTopicPartitionOffsets += (topicPartition -> offset)
        }
      }
    }

    /**
      * seek back to the failed topic partition offsets and clear the failed map.
      * make this in consumer thread
      */
    private def commitFailedTopicPartition(): Unit = {
      // This unlocked check skips taking the lock when nothing has failed.
      if (failedProducedTopicPartitionOffsets.nonEmpty)
        CoreUtils.inLock(failedProducedTopicPartitionLock) {
          seek(failedProducedTopicPartitionOffsets)
          // Buffered records of these partitions are discarded, so they are fetched again from the
          // seek position.
          drop(failedProducedTopicPartitionOffsets.keySet)
          failedProducedTopicPartitionOffsets.clear()
        }
    }

    private def seek(failedTpOffsets: collection.Map[TopicPartition, Long]) {
      val resetPartitionOffsets = mutable.Map[TopicPartition, Long]()
      failedTpOffsets.foreach(off => {
        val currentOffset = consumer.position(off._1)
        // Seek back only if the consumer is already past the failed offset. Other partitions are
        // neither paused nor committed.
        if (currentOffset > off._2) {
          consumer.seek(off._1, off._2)
          resetPartitionOffsets += (off._1 -> off._2)
        }
      })
      // Reset partitions stay paused until resume is called. The entry (0, delayRetryTime) in
      // failTpProducerMap holds their production back meanwhile.
      consumer.pause(resetPartitionOffsets.keySet asJavaCollection)
      commit(resetPartitionOffsets)
      /** when reset the commit offset, the tp must not produce any more data to the dest broker until OK    **/
      failTopicPartitionLock.synchronized {
        resetPartitionOffsets.foreach(off => failTpProducerMap.put(off._1, (0, delayRetryTime)))
      }
      warn(s"reset commit offset $resetPartitionOffsets.")
    }

    private def commit(commitOffsets: collection.Map[TopicPartition, Long]) {
      if (commitOffsets != null && commitOffsets.nonEmpty) {
        try {
          consumer.commitSync(commitOffsets.map { off =>
            (off._1, new OffsetAndMetadata(off._2, ""))
          }.asJava)
          // Only after commitSync succeeds do the offsets move into commitOffsetsMap and leave the
          // pending map.
          commitOffsets.foreach(off => {
            commitOffsetsMap.put(off._1, off._2)
            offsets.remove(off._1)
          })
        } catch {
          // keep the offsets pending when the commit fails
          case e: Exception => commitOffsets.foreach(off => offsets.put(off._1, off._2))
        }
      }
    }

    private def drop(topicPartitions: collection.Set[TopicPartition]) {
      topicPartitions.foreach(tp => {
        // The partition being iterated is cut off by dropping its iterator. The next receive then
        // moves to another partition.
        if (tp == inSendTopicPartition) {
          recordIter = null
        } else {
          consumedPartitions -= tp
        }
      })
    }

  }

  trait ClusterBackupBaseConsumer extends BaseConsumer {

    def init()

    def hasData(): Boolean

    /**
      * update the commit map with the committed offsets of the partitions
      */
    def updateCommitMap(partitions: java.util.Collection[TopicPartition])

    def removeOffsetForTopic(partitions: java.util.Collection[TopicPartition])

    def addTopicListeners(addTopicList: List[String]): Unit

    def resume(topicPartitions: List[TopicPartition]): Set[TopicPartition]

    def failedProduced(topicPartition: TopicPartition, offset: Long);

  }

}
