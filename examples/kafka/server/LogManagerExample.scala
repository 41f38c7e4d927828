package kafka.server

import java.io.File

import kafka.log.{CleanerConfig, KeyIndexConfig, KeyIndexQueue, LogConfig, LogManagerEx}
import kafka.utils.{KafkaScheduler, ZkUtils}
import kafka.admin.AdminUtils
import org.apache.kafka.common.utils.{Time, Utils}

import scala.collection.JavaConverters._

/**
 * The broker's part for the log manager, in the broker's package: reads a server.properties, creates LogManagerEx
 * over its log dirs with ZooKeeper and the ReplicaManager stand-in, starts it and runs until
 * stopped, printing every 10 seconds each log's index load progress with the first entries of each
 * index, and the FULL/NORMAL status of the partitions that have one.
 * Arguments: server.properties
 */
object LogManagerExample {
  /** LogManagerEx over the log dirs of a broker config, as the broker creates it. */
  def create(config: KafkaConfig, zkUtils: ZkUtils, scheduler: KafkaScheduler): LogManagerEx = {
    val logProps = KafkaServer.copyKafkaConfigToLog(config)
    val topicConfigs = AdminUtils.fetchAllTopicConfigs(zkUtils).map { case (topic, props) => topic -> LogConfig.fromProps(logProps, props) }
    val keyIndexProps = KeyIndexConfig.configNames.flatMap(name =>
      KeyIndexConfig.serverConfigName(name).flatMap(server => Option(config.originals.get(server))).map(name -> _)).toMap
    val logDirs = config.logDirs.map(new File(_))
    val logManager = new LogManagerEx(logDirs.toArray, topicConfigs, LogConfig(logProps), CleanerConfig(enableCleaner = false),
      config.numRecoveryThreadsPerDataDir, config.logFlushSchedulerIntervalMs, config.logFlushOffsetCheckpointIntervalMs,
      config.logCleanupIntervalMs, scheduler, new BrokerState, Time.SYSTEM, zkUtils, config, config.logCleanupIntervalMs,
      KeyIndexConfig(keyIndexProps.asJava))
    logManager.replicaManager = new ReplicaManager(logDirs)
    logManager
  }

  def main(args: Array[String]): Unit = {
    val config = KafkaConfig.fromProps(Utils.loadProps(args(0)))
    val zkUtils = ZkUtils(config.zkConnect, config.zkSessionTimeoutMs, config.zkConnectionTimeoutMs, false)
    val scheduler = new KafkaScheduler(config.backgroundThreads)
    scheduler.startup()
    val logManager = create(config, zkUtils, scheduler)
    logManager.startup()
    Runtime.getRuntime.addShutdownHook(new Thread() {
      override def run(): Unit = { logManager.shutdown(); scheduler.shutdown(); zkUtils.close() }
    })
    while (true) {
      for (log <- logManager.allLogs() if log.keyIndexTable.nonEmpty)
        println(s"${log.name}: index load point ${log.indexLoadPoint} of ${log.logEndOffset}, indexes " +
          log.keyIndexTable.map { case (name, queue) => s"$name (${queue.indexes.size} files, last logical offset ${queue.lastLogicalOffset}" +
            ", first entries (logical offset, partition offset, messages) " + firstEntries(queue) + ")" }.mkString(", "))
      if (!ReplicaManager.topicPartitionStatus.isEmpty)
        println("partition status: " + ReplicaManager.topicPartitionStatus.asScala.toSeq.sorted.map { case (tp, status) => s"$tp $status" }.mkString(", "))
      Thread.sleep(10000)
    }
  }

  /** The first entries of an index, read back as the fork broker reads them for a fetch by index. */
  def firstEntries(queue: KeyIndexQueue): String =
    queue.searchIndexEntries(queue.indexes.firstKey, 1024).flatMap(_._2).take(3)
      .map(e => s"(${e.logicOffset}, ${e.startPartitionOffset}, ${e.msgNum})") match {
      case Nil => "none"
      case entries => entries.mkString(" ")
    }
}
