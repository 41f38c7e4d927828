package kafka.log

/**
  * There are some changes in this class.
  * 1) support admin client.
  * 2) support check whether the log is full.
  * 3) support scheduler task to trim massive topic key index file
  */

import java.io._
import java.util.concurrent.TimeUnit

import kafka.admin.AdminClient
import kafka.cluster.EndPoint
import kafka.utils._
import kafka.server.{BrokerState, KafkaConfig, ReplicaManager}

import scala.collection._
import org.apache.kafka.common.{TopicPartition, TopicPartitionIndex}
import org.apache.kafka.common.utils.{Time, Utils}
import kafka.coordinator.GroupCoordinator
import org.apache.kafka.common.protocol.SecurityProtocol

/**
  * The entry point to the kafka log management subsystem. The log manager is responsible for log creation, retrieval, and cleaning.
  */
@threadsafe
class LogManagerEx(logDirs: Array[File],
                   topicConfigs: Map[String, LogConfig],
                   defaultConfig: LogConfig,
                   cleanerConfig: CleanerConfig,
                   ioThreads: Int,
                   flushCheckMs: Long,
                   flushCheckpointMs: Long,
                   retentionCheckMs: Long,
                   scheduler: Scheduler,
                   brokerState: BrokerState,
                   time: Time,
                   val zkUtils: ZkUtils,
                   val config: KafkaConfig,
                   val checkLogFullMs: Long,
                   defaultKeyIndexConfig: KeyIndexConfig = KeyIndexConfig()
                   ) extends LogManager(
                   logDirs,
                   topicConfigs,
                   defaultConfig,
                   cleanerConfig,
                   ioThreads,
                   flushCheckMs,
                   flushCheckpointMs,
                   retentionCheckMs,
                   scheduler,
                   brokerState,
                   time,
                   config.logKeyIndexFlushScheduleIntervalMs,
                   config.logKeyIndexFlushCheckpointIntervalMs,
                   config.massiveTopicEnable,
                   defaultKeyIndexConfig,
                   config.indexLoaderThreads,
                   config.indexLoaderMaxMsgPerTime,
                   config.IndexLoaderIdleMs
                   ) {

  /** A hashmap to store the group domains **/
  private var groupAssignmentMap: mutable.Map[(String, String), scala.collection.mutable.Set[TopicPartition]] = scala.collection.mutable.Map[(String, String), scala.collection.mutable.Set[TopicPartition]]().empty

  /** True if the filtering out the dead group is manually trigger **/
  private var manuallyTriggerFilterDeadGroup: Boolean = false

  /**
    * Get the client configuration from the server configuration.
    */
  private def getClientConfigurationFromServerConfiguration: immutable.Map[String, Any] = {
    val props = mutable.Map[String, Any]()
    if (config != null) {
      val servers = config.listeners
      if (servers != null) {
        // Only the first listener whose protocol matches the inter-broker protocol is used for the
        // admin client.
        val enpointValue: EndPoint = servers.filter(p => p.securityProtocol == config.interBrokerSecurityProtocol).head
        var serverAddress: String = null
        if (enpointValue != null) {
          if (enpointValue.port != 0) {
            if (enpointValue.host == null)
              // With a non-zero port but no host, the address is just the port, e.g. ":9092".
              serverAddress = ":" + enpointValue.port
            else
              serverAddress = Utils.formatAddress(enpointValue.host, enpointValue.port)
          }
        }
        if (serverAddress != null) {
          props += ("bootstrap.servers" -> serverAddress)
          // SSL settings are copied only for SSL. Any other protocol gets bootstrap.servers alone.
          if (config.interBrokerSecurityProtocol == SecurityProtocol.SSL) {     //if the security protocol is SSL, then we need to set the related configuration.
            props += ("security.protocol" -> "SSL")
            props += ("ssl.workkey.name" -> config.sslWorkkeyName)
            props += ("ssl.cipher.suites" -> config.sslCipher)
            props += ("ssl.enabled.protocols" -> config.sslEnabledProtocols)
            props += ("ssl.keystore.location" -> config.sslKeystoreLocation)
            props += ("ssl.keystore.password" -> config.sslKeystorePassword)
            props += ("ssl.key.password" -> config.sslKeyPassword)
            props += ("ssl.truststore.location" -> config.sslTruststoreLocation)
            props += ("ssl.truststore.password" -> config.sslTruststorePassword)
          }
        }
      }
    }

    debug(s"====================================> the admin client configuration is ${props}")

    props.toMap
  }

  /** Start the background threads to flush logs and do log cleanup */
  override def startup() {
    super.startup()
    /* Schedule the check whether the log is full task */
    if (scheduler != null) {
      // Both extra tasks are registered only when a scheduler is given, and both start after
      // InitialTaskDelayMs.
      scheduler.schedule("kafka-check-log-full", checkWhetherTheLogIsFull, delay = InitialTaskDelayMs, period = checkLogFullMs, TimeUnit.MILLISECONDS)
      scheduler.schedule("kafka-key-index-cleanup",
        cleanupIndexes _,
        delay = InitialTaskDelayMs,
        period = config.logKeyIndexCleanupIntervalMs,
        unit = TimeUnit.MILLISECONDS)
    }
  }

  /**
    * Delete eligible log segments, taking the consumer group assignments into account.
    */
  override def cleanupLogs() {
    /* get all the consumer groups */
    getGroupAssignmentMap()
    // The map is filled just above and cleared right after, so each run decides deletions only
    // from the group assignments fetched for that run. If the query failed, the map may be empty
    // or partial, and segments are still deleted.
    cleanupLogs(groupAssignmentMap)

    /* clear all the newConsumer group assignments */
    resetAllNewConsumerGroups
  }

  /**
    * Create a LogEx for the given directory.
    */
  override def newLog(dir: File,
                      config: LogConfig,
                      recoveryPoint: Long = 0L,
                      scheduler: Scheduler,
                      time: Time = Time.SYSTEM,
                      indexesRecoveryPoint: mutable.Map[TopicPartitionIndex, (Long, Long)] = mutable.Map.empty[TopicPartitionIndex, (Long, Long)],
                      indexLoadPoint: Long = 0L,
                      keyIndexConfig: KeyIndexConfig = defaultKeyIndexConfig
                     ): LogEx = {
    new LogEx(dir, config, recoveryPoint, scheduler, time, zkUtils,
      indexesRecoveryPoint, indexLoadPoint, keyIndexConfig,
      this)
  }


  /**
    * Delete any eligible logs.
    */
  def cleanupLogs(groupAssignmentMap: mutable.Map[(String, String), scala.collection.mutable.Set[TopicPartition]]) {
    debug("Beginning log cleanup...")
    var total = 0
    val startMs = time.milliseconds
    for(log <- allLogs(); if !log.config.compact) {
      debug("Garbage collecting '" + log.name + "'")
      total += log.deleteOldSegments(groupAssignmentMap)
    }
    // Integer division truncates, e.g. 1999 ms is reported as 1 second.
    debug("Log cleanup completed. " + total + " files deleted in " +
                  (time.milliseconds - startMs) / 1000 + " seconds")
  }

  /**
    * Get the consumer group assign map.
    */
  def getGroupAssignmentMap(): Unit = {

    // The admin client is created only when at least one non-compacted log has
    // retentionCommitOffsetEnable. Otherwise the map stays empty and no cluster-wide group query
    // is made.
    var enableRetentionCommitOffset:Boolean = false     //if at least one topic enable the retention by commit offset, then enableRetentionCommitOffset is true.
    for (log <- allLogs(); if !log.config.compact) {
      if (log.config.retentionCommitOffsetEnable == true) {
        enableRetentionCommitOffset = true
      }
    }
    if (enableRetentionCommitOffset == true) {
      val clientConfig = getClientConfigurationFromServerConfiguration
      // An empty config means no usable inter-broker listener address was found, so no groups are
      // queried.
      if (clientConfig.size > 0) {
        var adminClient: AdminClient = null
        try {
          adminClient = AdminClient.create(clientConfig)
          val allConsumerGroups = adminClient.listAllGroups()
          allConsumerGroups.foreach(entry => {
            // The cluster backup consumer group is dropped here, so its assignments never reach
            // deleteOldSegments.
            val groupIds = entry._2.map(groupOverview => groupOverview.groupId).filter(_ != GroupCoordinator.ClusterBackupConsumerGroupName)
            groupAssignmentMap ++= adminClient.getGroupAssignments(entry._1, groupIds)
          })
          debug(s"find all consumer groups from all brokers ${groupAssignmentMap}")
        }catch {
          // Any failure, including from create or listAllGroups, is logged and swallowed. Cleanup
          // then goes ahead with whatever entries were already merged, possibly none.
          case e: Throwable =>
            error(s"failed query all new consumer groups, continue execute mandatory retention.")
        }finally{
          // adminClient is still null when create threw, so close is skipped only in that case.
          if (adminClient != null) {
            adminClient.close()
          }
        }
      }
    }
  }

  /**
    * Triggers manually of filtering out the dead groups
    */
  def enableFilterDeadGroup: Unit = {
    manuallyTriggerFilterDeadGroup = true
    allLogs().foreach { case log: LogEx => log.enableFilterDeadGroup; case _ => }
  }

  /**
    * Whether filterDeadGroup should be set to true or not...
    */
  def whetherFilterDeadGroup(filterDeadGroup: Boolean): Boolean = {
    // Once enableFilterDeadGroup has run, this returns true whatever is passed in, because nothing
    // in this class sets the flag back to false.
    if (manuallyTriggerFilterDeadGroup) {
      manuallyTriggerFilterDeadGroup
    }else {
      filterDeadGroup
    }
  }

  /**
    * Reset all the new consumer group assignment map
    */
  def resetAllNewConsumerGroups: Unit = {
    this.groupAssignmentMap.clear()
  }

  /**
    * update the status of all the log, determine whether the log is reach the max num of message that can hold
    */
  def checkWhetherTheLogIsFull(): Unit = {
    // Compacted logs and logs without limitUnconsumedOffsetEnable never have their status updated
    // here.
    for(log <- allLogs(); if !log.config.compact) {
      if (log.config.limitUnconsumedOffsetEnable) {
        // A retentionSize of -1 means no size limit, so such a log is always marked NORMAL.
        if (log.config.retentionSize != -1 && log.size >= log.config.retentionSize) {
          debug(s"log size is ${log.size} larger than the retention size ${log.config.retentionSize}, update topic offset mapping")
          // The status key is "topic-partition", e.g. topic "orders" partition 3 gives "orders-3".
          ReplicaManager.updateTopicPartitionStatus(s"${log.topicPartition.topic()}-${log.topicPartition.partition()}", "FULL")
        }else {
          debug(s"log size is ${log.size} small than the retention size ${log.config.retentionSize} or the retention size is -1")
          ReplicaManager.updateTopicPartitionStatus(s"${log.topicPartition.topic()}-${log.topicPartition.partition()}", "NORMAL")
        }
      }
    }
  }

  /** Delete old key index files of all logs */
  def cleanupIndexes() {
    debug("Beginning key indexes cleanup...")
    var total = 0
    val startMs = time.milliseconds
    // Unlike segment cleanup, compacted logs are included here.
    for(log <- allLogs) {
      total += log.deleteOldIndexes()
    }
    debug("Key indexes cleanup completed. " + total + " files deleted in " +
                  (time.milliseconds - startMs) / 1000 + " seconds")
  }

}
