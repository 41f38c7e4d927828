package kafka.tools

import java.util.concurrent.CountDownLatch
import kafka.api.{OffsetRequest, PartitionOffsetRequestInfo}
import kafka.client.ClientUtils
import kafka.common.{BrokerNotAvailableException, TopicAndPartition}
import kafka.consumer.{ConsumerConfig, SimpleConsumer}
import kafka.metrics.KafkaMetricsGroup
import kafka.utils._
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.config.ConfigDef
import org.apache.kafka.common.network.ListenerName

import scala.collection._

/**
 *  集群数据备份
 *  使用Simple Consumer Api从Topic所有分区的Leader上消费数据 并将其发送到备份集群
 */
object ClusterBackup extends Logging {

  /**
    * 打印统计信息线程
    */
  class StatisticThread extends Thread with KafkaMetricsGroup with Logging {

    private val threadName = "[" + pId + "] [statistic-thread]"
    private val shutdownLatch = new CountDownLatch(1)
    @volatile private var shuttingDown: Boolean = false

    this.logIdent = "%s ".format(threadName)
    setName(threadName);

    override def run() {
      var interval: Int = 5 // 每隔多少秒打印一次统计数据

      var recvMessageFromBeginning: Long = 0
      var recvBytesFromBeginning: Long = 0

      var lastRecvMessages: Long = 0
      var lastRecvBytes: Long = 0

      var sendMessageFromBeginning: Long = 0
      var sendBytesFromBeginning: Long = 0

      var lastSendMessages: Long = 0
      var lastSendBytes: Long = 0

      var start: Long = 0
      var end: Long = 0

      info("recv.msgs, recv.Bytes, r.s(mps), r.s(Bps) send.msgs, send.Bytes, s.s(mps), s.s(Bps)")
      var lastTime: Long = System.currentTimeMillis
      while (true) {
        // Shutdown is seen only here, at the top of the loop. The latch is released here too, so
        // awaitShutdown returns within about one sleep after shutdown is called.
        if (shuttingDown) {
          shutdownLatch.countDown
          info("Statistic thread stopped")
          return
        }
        try {
          val curTime: Long = System.currentTimeMillis
          val elapsedSecs: Double = (curTime - lastTime) / 1000.0

          // The rate is averaged over the real elapsed time, not the nominal interval: for
          // example, 5500 new messages over 5.5 seconds logs 1000.0000 mps.
          if (elapsedSecs >= interval) {
            recvMessageFromBeginning = totalRecvMessages.get
            recvBytesFromBeginning = totalRecvBytes.get

            sendMessageFromBeginning = totalSendMessages.get
            sendBytesFromBeginning = totalSendBytes.get

            // A line is logged only when either counter advanced, so idle periods print nothing.
            if (recvMessageFromBeginning > lastRecvMessages || sendMessageFromBeginning > lastSendMessages) {
              var outInfo: String = "%d, %d, %.4f, %.4f, %d, %d, %.4f, %.4f".format(
                recvMessageFromBeginning,
                recvBytesFromBeginning,
                (recvMessageFromBeginning - lastRecvMessages) / elapsedSecs,
                (recvBytesFromBeginning - lastRecvBytes) / elapsedSecs,
                sendMessageFromBeginning,
                sendBytesFromBeginning,
                (sendMessageFromBeginning - lastSendMessages) / elapsedSecs,
                (sendBytesFromBeginning - lastSendBytes) / elapsedSecs)
              info(outInfo)
            }
            // Baselines move forward even when nothing was logged, so the next rate covers only
            // the latest window and not the idle time before it.
            lastRecvMessages = recvMessageFromBeginning
            lastRecvBytes = recvBytesFromBeginning
            lastSendMessages = sendMessageFromBeginning
            lastSendBytes = sendBytesFromBeginning
            lastTime = curTime
          }
          Thread.sleep(1000);
        } catch {
          // Every throwable, including an interrupt during the sleep, is logged and the loop goes
          // on. Only the shuttingDown flag ends the thread.
          case e: Throwable => {
            info("Caught throwable, continue iteration.", e)
          }
        }
      }

    }

    /**
     * This only sets the flag and never interrupts the thread. Callers wait for the exit with
     * awaitShutdown.
     */
    def shutdown() {
      try {
        info("Statistic shutting down.")
        shuttingDown = true
      } catch {
        case e: InterruptedException => warn("Interrupt during shutdown of the statistic thread shutdown.")
      }
    }

    def awaitShutdown() {
      try {
        shutdownLatch.await()
        info("Statistic thread shutdown complete.")
      } catch {
        case e: InterruptedException => warn("Shutdown of the statistic thread interrupted")
      }
    }

  }

  // =================================================
  // 获取备份速度信息
  // =================================================

  /**
    * 获取备份速度信息线程
    */
  class BackupRateThread extends Thread with KafkaMetricsGroup with Logging {

    // 线程名字前缀
    private val threadName = "[" + pId + "] [backup-rate-thread]"
    private val shutdownLatch = new CountDownLatch(1)
    private val consumerMap: mutable.Map[Int, Option[SimpleConsumer]] = mutable.Map()
    private val offsetMap: mutable.Map[TopicAndPartition, Long] = mutable.Map()
    private var topicPidMap: immutable.Map[String, Seq[Int]] = immutable.Map() // 该进程订阅的topic -> pid
    /**
     * This map persists across passes, unlike offsetMap and consumerMap, so changes can be
     * detected.
     */
    private val topicSizeMap: mutable.Map[String, MsgSizeAndBackupSize] = mutable.Map()
    @volatile private var shuttingDown: Boolean = false

    this.logIdent = "%s ".format(threadName)
    setName(threadName)

    override def run() {

      var sleepCount: Long = 0

      // The SSL config is shared and set once, from consumerConfigProps, only if no one has set it
      // yet.
      if (ConsumerConfig.SslConfig == null) {
        val sslConfig: ConfigDef = new ConfigDef().withClientSslSupport()
        ConsumerConfig.setSslConfig(sslConfig.parse(consumerConfigProps))
      }
      // 当接收到关闭通知时直接返回 其他情况正常运行
      while (true) {
        if (shuttingDown) {
          shutdownLatch.countDown()
          info("Backup rate thread stopped");
          return
        }
        try {
          // getRateOfBackup runs on the pass where the count reaches 11. That is roughly once
          // every 11 one-second sleeps, and the first run is delayed the same way.
          sleepCount += 1
          // result every 10 seconds.
          if (sleepCount > 10) {
            getRateOfBackup
            sleepCount = 0
          }
          // 间隔一秒钟
          Thread.sleep(1 * 1000)
        } catch {
          case e: Throwable => warn("Caught throwable, continue iteration.", e)
        }
      }
    }

    private def getRateOfBackup(): Unit = {
      try {
        /**
          * 该函数两个作用
          * - (1)将allTopicsSet中属于 srcAllTopics的topic找出来
          * - (2)去旧版高级API所提供的ConsumerGroup下的offset(消费组的Offset)
          */
        var topicList: List[String] = null
        // The lock covers only choosing the topic list, so no topics can change while it is being
        // read.
        allBackupTopicsLock synchronized {
          // 备份所有的topic
          if (backupAllTopics)
            topicList = srcAllTopics.toList
          else
          // 备份一部分topic
            topicList = (allBackupTopicsSet & srcAllTopics).toList
        }

        // With no topics, the offset and size lookups are skipped and topicPidMap keeps its
        // previous contents.
        if (!topicList.isEmpty) {
          // 获取消费进度（当保存备份状态到Broker时使用Simple Consumer Api来获取Broker上保存的备份状态）
          getOffset(srcZkUtils, groupIdString, topicList)
          // 获取topic-partition的lagsize
          topicList.sorted.foreach {
            topic => getLogsize(srcZkUtils, topic)
          }
        }

        // 关闭所有Simple Consumer
        consumerMap.values.foreach {
          case Some(consumer) => consumer.close()
          case None => // do nothing
        }

      } catch {
        case t: Throwable =>
          warn("Caught throwable " + t.getCause())
      } finally {
        // 清空Map
        offsetMap.clear()
        consumerMap.clear()
      }
    }

    /**
      * 获取和Broker的连接
      * @param zkUtils
      * @param bid
      * @return
      */
    private def getConsumer(zkUtils: ZkUtils, bid: Int): Option[SimpleConsumer] = {
      try {
        zkUtils.getBrokerInfo(bid) match {
          case Some(brokerInfo) => {
            val broker = brokerInfo.getBrokerEndPoint(ListenerName.forSecurityProtocol(ClientUtils.getSecurityProtocol()))
            // The arguments are a 10000 ms socket timeout, a 100*1000 byte buffer and the client
            // id.
            Some(new SimpleConsumer(broker.host, broker.port, 10000, 100 * 1000, "ConsumerOffsetChecker"))
          }
          case None =>
            throw new BrokerNotAvailableException("Broker id %d does not exist".format(bid))
        }
      } catch {
        case t: Throwable =>
          warn("Could not parse broker info due to " + t.getMessage)
          return None
      }
    }

    /**
      * 获取topic指定分区的logsize
      * @param zkUtils
      * @param topic
      * @param pid
      * @return
      */
    private def getLogsizeOfPartition(zkUtils: ZkUtils, topic: String, pid: Int): Long = {

      val topicAndPartition: TopicAndPartition = TopicAndPartition(topic, pid)

      var logSize: Long = 0
      // 获取分区的Leader
      zkUtils.getLeaderForPartition(topic, pid) match {
        case Some(bid) => {
          // 创建或复用一个和Leader的连接
          val consumerOpt = consumerMap.getOrElseUpdate(bid, getConsumer(zkUtils, bid))

          consumerOpt match {
            case Some(consumer) =>
              val topicAndPartition = TopicAndPartition(topic, pid)

              val request =
                // LatestTime with at most one offset asks for the log end offset, which head
                // reads. A partition with no leader or no connection reports 0.
                OffsetRequest(
                  // OffsetRequest携带的信息
                  // Topic
                  // - PartitionOffsetRequestInfo
                  // - - Time
                  // - - Max Number of Offset
                  immutable.Map(topicAndPartition -> PartitionOffsetRequestInfo(OffsetRequest.LatestTime, 1)))

              // 获取offset
              logSize = consumer.getOffsetsBefore(request).partitionErrorAndOffsets(topicAndPartition).offsets.head
            case None =>
          }
        }
        case None => {
          warn("No broker for partition %s - %s".format(topic, pid))
        }
      }

      logSize
    }

    /**
      * 获取topic下所有分区的logsize
      * 若msgSize和backupSize有变化 重新赋值
      * @param zkUtils
      * @param topic
      */
    private def getLogsize(zkUtils: ZkUtils, topic: String) {
      var partitionsInfo: String = ""
      var totalMsgSize: Long = 0
      var totalBackupSize: Long = 0

      topicPidMap.get(topic) match {
        case Some(pids) =>
          pids.sorted.foreach {
            pid => {
              val msgSize = getLogsizeOfPartition(zkUtils, topic, pid)
              totalMsgSize += msgSize

              var backupSize: Long = 0
              // A partition with no stored offset counts as 0 backed up, so its whole size shows
              // as lag.
              if (offsetMap.contains(TopicAndPartition(topic, pid))) {
                backupSize = offsetMap.get(TopicAndPartition(topic, pid)).get
              }
              totalBackupSize += backupSize

              partitionsInfo += "(%s,%s,%s)".format(pid, msgSize, backupSize)
            }
          }

          // 如果size有变化 重新赋值
          topicSizeMap.get(topic) match {
            case Some(topicSize) => {
              // A topic is logged the first time it is seen and afterwards only when either total
              // changes. For example, size 1200 and backup 1000 give lag 200.
              if (totalMsgSize != topicSize.msgSize || totalBackupSize != topicSize.backupSize) {
                topicSizeMap.put(topic, new MsgSizeAndBackupSize(totalMsgSize, totalBackupSize))
                info("%s size:%s, backup:%s, lag:%s, partitions:{ %s}"
                  .format(topic, totalMsgSize, totalBackupSize, totalMsgSize - totalBackupSize, partitionsInfo))
              }
            }
            case None => {
              topicSizeMap.put(topic, new MsgSizeAndBackupSize(totalMsgSize, totalBackupSize))
              info("%s size:%s, backup:%s, lag:%s, partitions:{ %s}"
                .format(topic, totalMsgSize, totalBackupSize, totalMsgSize - totalBackupSize, partitionsInfo))
            }
          }

        case None =>
      }

    }

    /**
      * 从backupGroupOffsetInfo获取 ConsumerGroup在Broker的Offset
      * @param topicPartitions
      */
    private def updateNewConsumerOffsets(topicPartitions: Seq[TopicPartition]) {
      backupGroupLock synchronized {
        // If backupGroupOffsetInfo is null, offsetMap stays empty and every partition shows a
        // backup size of 0.
        if (null != backupGroupOffsetInfo) {
          topicPartitions.foreach(topicAndPartition => {

            val offset = backupGroupOffsetInfo.get(topicAndPartition) match {
              case Some(partData) =>
                partData.offset
              case None =>
                0L
            }

            offsetMap.put(TopicAndPartition(topicAndPartition.topic, topicAndPartition.partition), offset)
          })
        }
      }
    }

    /**
      * ZK获取 高级API的ConsumerGroup在Broker的Offset
      * @param zkUtils
      * @param topicPartitions
      * @param group
      */
    private def updateOldConsumerOffsets(zkUtils: ZkUtils, topicPartitions: Seq[TopicAndPartition], group: String) {
      topicPartitions.foreach(topicAndPartition => {
        val topicDirs = new ZKGroupTopicDirs(group, topicAndPartition.topic)
        val offsetPath = topicDirs.consumerOffsetDir + "/%d".format(topicAndPartition.partition)
        // A missing ZK node means 0. An unparsable value throws, which getOffset catches.
        if (zkUtils.pathExists(offsetPath)) {
          val offset = zkUtils.readData(offsetPath)._1.toLong
          offsetMap.put(topicAndPartition, offset)
        } else {
          offsetMap.put(topicAndPartition, 0L)
        }
      })
    }

    /**
      * 获取消费进度 当保存备份状态到Broker时使用Simple Consumer Api来获取Broker上保存的备份状态
      *
      * @param zkUtils
      * @param group
      * @param topicList
      */
    private def getOffset(zkUtils: ZkUtils, group: String, topicList: List[String]) {
      try {
        val topicDirs = new ZKGroupDirs(group)
        // topic -> pid
        topicPidMap = immutable.Map(zkUtils.getPartitionsForTopics(topicList).toSeq: _*)
        if (useNewConsumer) {
          // kafka平台的Topic Partition
          val topicPartitions = topicPidMap.flatMap { case (topic, pidSeq) => pidSeq.map {
            pid => new TopicPartition(topic, pid)
          }
          }.toSeq

          updateNewConsumerOffsets(topicPartitions)

        } else {
          // kafka平台的Topic Partition
          val topicPartitions = topicPidMap.flatMap { case (topic, pidSeq) => pidSeq.map {
            pid => TopicAndPartition(topic, pid)
          }
          }.toSeq

          updateOldConsumerOffsets(zkUtils, topicPartitions, group)
        }

      } catch {
        // After a failure, offsetMap may be partly filled. getLogsize still runs and treats the
        // missing partitions as 0.
        case t: Throwable =>
          warn("Exiting due to: %s.".format(t.getMessage))
      }
    }

    /**
      * Shutdown the backup rate thread.
      */
    def shutdown() {
      try {
        info("Backup rate thread shutting down.")
        shuttingDown = true
      } catch {
        case e: InterruptedException => warn("Interrupt during shutdown of the backup rate thread shutdown.")
      }
    }

    def awaitShutdown() {
      try {
        shutdownLatch.await()
        info("Backup rate thread shutdown complete.")
      } catch {
        case e: InterruptedException => warn("Shutdown of the backup rate thread interrupted")
      }
    }

  }

}
