/*
 * Copies topics from a source Kafka cluster to a destination cluster. main parses the options,
 * connects to the source ZooKeeper and builds one shared producer, one consumer per message sync
 * thread and the side threads, then blocks until the sync threads end. Each sync thread polls its
 * consumer and wraps every record into a producer record that keeps the source partition and
 * offset. A failed send rewinds and pauses the partition until the health check thread finds it
 * usable again. With config sync, ZooKeeper listeners and a periodic thread mirror topic creation,
 * partition counts, configs and deletions onto the destination, serialised by commandLock. The
 * offset sync, backup rate and statistic threads copy or log progress, and cleanShutdown stops
 * every thread before it closes the producer.
 */
package kafka.tools

import java.lang.management.ManagementFactory
import java.util
import java.util.{Collections, Properties}
import java.util.concurrent.{ConcurrentHashMap, CountDownLatch, TimeUnit}
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger, AtomicLong}
import java.util.concurrent.locks.ReentrantLock

import com.yammer.metrics.core.Gauge
import joptsimple.OptionParser
import kafka.admin.{AdminClient, AdminUtils}
import kafka.api.{OffsetRequest, PartitionOffsetRequestInfo}
import kafka.client.ClientUtils
import kafka.common.{BrokerNotAvailableException, OffsetMetadata, TopicAndPartition}
import kafka.consumer._
import kafka.coordinator.GroupCoordinator
import kafka.metrics.KafkaMetricsGroup
import kafka.serializer.DefaultDecoder
import kafka.server.ConfigType
import kafka.utils._
import org.I0Itec.zkclient.{IZkChildListener, IZkDataListener}
import org.I0Itec.zkclient.exception.{ZkNoNodeException, ZkNodeExistsException}
import org.apache.kafka.clients.consumer.{CommitFailedException, Consumer, ConsumerRebalanceListener, ConsumerRecord, ConsumerRecords, KafkaConsumer, OffsetAndMetadata}
import org.apache.kafka.clients.consumer.ConsumerConfig.METADATA_MAX_AGE_CONFIG
import org.apache.kafka.clients.producer.internals.ErrorLoggingCallback
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerConfig, ProducerRecordEx, RecordMetadata}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.config.ConfigDef
import org.apache.kafka.common.errors._
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.protocol.{ApiKeys, Errors}
import org.apache.kafka.common.requests.{OffsetCommitRequest, OffsetCommitResponse, OffsetFetchResponse}
import org.apache.kafka.common.security.JaasUtils
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import org.apache.kafka.common.utils.Utils
import scala.collection.JavaConversions._
import scala.collection.JavaConverters._
import scala.collection.mutable.{HashMap, HashSet}
import scala.collection.{Map, Seq, Set, immutable, mutable}
import scala.util.control.ControlThrowable

/**
 * The cluster backup tool is used for backuping all or a subset of the topics from one
 * cluster to another cluster. Each cluster backup process consists N consumers and one producer.
 * Specifically, each cluster backup process works as follows:
 * <ol>
 * <li> Configures consumer to consume messages from each broker in the source cluster
 * <li> Subscribes to a set of topics specified by whitelist
 * <li> Forwards messages from specified consumer to this producer instance.
 * </ol>
 * The consumer gets topics from souce cluster and the producer sends them to target cluster.
 */
object ClusterBackup extends KafkaMetricsGroup
{
  /**
   * One producer, used by every message sync thread and by the rebalance listeners; main creates
   * it before any consumer.
   */
  private var producer: ClusterBackupProducer = null
  /**
   * Consumer i belongs to message sync thread i. They are old ZooKeeper connectors or new
   * KafkaConsumers, depending on --new.consumer.
   */
  private var clusterBackupConsumers: Seq[ClusterBackupBaseConsumer] = null
  private var messageSyncThreads: Seq[MessageSyncThread] = null

  /**
   * cleanShutdown sets this once with compareAndSet. A sync thread that ends while it is still
   * false treats its exit as abnormal and ends the process with exit code -1.
   */
  private val isShuttingdown: AtomicBoolean = new AtomicBoolean(false)

  /**
   * The producer callback increments this for every failed send, and the gauge registered below
   * publishes it.
   */
  private val numDroppedMessages: AtomicInteger = new AtomicInteger(0)

  private var messageHandler: ClusterBackupMessageHandler = null
  /**
   * maybeFlushAndCommitOffsets flushes and commits only when more time than this has passed since
   * the last commit, unless it is forced.
   */
  private var offsetCommitIntervalMs = 0
  /**
   * While true, a send failure in the callback that is neither a duplicate offset nor retriable
   * sets exitingOnSendFailure and closes the producer at once.
   */
  private var abortOnSendFailure: Boolean = true
  /**
   * The producer callback sets this while the sync threads read it, so it is volatile. Once it is
   * true, every sync loop ends and commitOffsets skips committing.
   */
  @volatile private var exitingOnSendFailure: Boolean = false
  /**
   * Always created in main. dstZkUtils is created only when offset sync or config sync is enabled
   * and stays null otherwise.
   */
  private var srcZkUtils: ZkUtils = null
  private var dstZkUtils: ZkUtils = null
  /**
   * Last committed offset per partition. It is written by each consumer's commit and
   * updateCommitMap and pruned on revocation, from several threads at once, hence the concurrent
   * map.
   */
  private val commitOffsetsMap = new ConcurrentHashMap[TopicPartition,Long]()

  /**
   * Last offset the offset sync thread wrote to the destination per group and partition. It lives
   * only in memory, so after a restart every offset is written again.
   */
  private val dstOffsetsMap = new HashMap[GroupTopicAndPartition, Long]()
  private var offsetSyncThread: OffsetSyncThread = null
  private var offsetSyncEnable: Boolean = false
  private var useNewConsumer: Boolean = false
  private var configSyncThread: ConfigSyncThread = null
  private var backupRateThread: BackupRateThread = null
  private var configSyncEnable: Boolean = false
  private var configSyncListener: ConfigSyncListener = null
  private var configSyncInterval = 0
  private var consumerConfigProps: Properties = null
  private var producerConfigProps: Properties = null
  /**
   * backupGroupLock guards backupGroupOffsetInfo, which the backup rate thread fills with the
   * backup group's committed offsets fetched through srcAdminClient.
   */
  private val backupGroupLock = new Object
  private var backupGroupOffsetInfo: Map[TopicPartition, OffsetFetchResponse.PartitionData] = null

  //#### update statistics for source cluster
  private var totalRecvMessages: AtomicLong = new AtomicLong(0)
  /**
   * The receive counters grow in both consumer kinds' receive(), one message and the value length
   * per record; StatisticThread reads them.
   */
  private var totalRecvBytes: AtomicLong = new AtomicLong(0)
  //#### update statistics for target cluster
  private var totalSendMessages: AtomicLong = new AtomicLong(0)
  /**
   * The send counters grow in ClusterBackupProducer.send once a record is handed to the producer,
   * before the destination acknowledges it.
   */
  private var totalSendBytes: AtomicLong = new AtomicLong(0)
  private var statisticThread: StatisticThread = null
  private var topicHealthCheckThread: TopicHealthCheckThread = null

  /** Delay retry time when send failed */
  private val failTpProducerMap = new HashMap[TopicPartition, (Long, Long)]()
  /**
   * failTopicPartitionLock guards failTpProducerMap. Its value per paused partition is (retries so
   * far, time in ms before which the health check thread leaves the partition alone).
   */
  private val failTopicPartitionLock = new Object
  /**
   * The health check thread adds partitions that are ready to resume; each sync thread removes
   * only those its own consumer resumed. resumeTopicPartitionsLock guards the set.
   */
  private val toResumeTopicPartitions = new mutable.HashSet[TopicPartition]()
  private val resumeTopicPartitionsLock = new ReentrantLock
  /**
   * Bounds the backoff in TopicHealthCheckThread: up to 8 retries the wait is 2^retries seconds;
   * beyond that each wait is maxRetryBlockMs, 300000 ms.
   */
  private val maxRetryTimes = 8
  private val maxRetryBlockMs = 300000

  /** Whether backup all topics */
  private var backupAllTopics: Boolean = false

  /** Backup topics list */
  private var backupTopicsList: List[String] = null //all topics or some whitelist topics

  /** Topics to ignore */
  private var managerTopics: Set[String] = Set("__consumer_offsets")

  /** consumer group id */
  private var groupIdString: String = null

  /**
   * Path of this instance's ephemeral sequential node under the group path. cleanShutdown deletes
   * it when config sync is enabled.
   */
  private var curNodePath: String = ""

  // 源集群全部的topics
  private var srcAllTopics: Set[String] = null

  // 需要备份的topics集合
  private var allBackupTopicsSet: Set[String] = Set.empty
  /**
   * Guards allBackupTopicsSet and the read-modify-write of srcAllTopics done by the ZooKeeper
   * listeners and the config sync thread.
   */
  private val allBackupTopicsLock = new Object

  // 源集群中各topic的数据变更监听器
  private val topicListenerMap = new HashMap[String, TopicDataChangesListener]()
  /**
   * Guards topicListenerMap, which holds at most one data listener per source topic.
   */
  private val topicListenerLock = new Object

  /** 每次add/delete topic以及分区数和配置变更需要加锁串行操作 */
  private val commandLock = new Object

  /** topic-listener lock */
  private val addTopicListenerLock = new ReentrantLock()

  /** admin clients of the source and destination clusters */
  var srcAdminClient: AdminClient = null
  /**
   * Both admin clients exist only with the new consumer and stay null otherwise, so every use
   * checks for null or runs only on new-consumer paths.
   */
  var destAdminClient: AdminClient = null

  /** process id of this backup instance */
  private var pId: String = ManagementFactory.getRuntimeMXBean().getName().split("@")(0)

  /**
   * The process id comes from the JVM name, whose part before '@' is the pid on common JVMs. Every
   * log prefix in this tool starts with it.
   */
  private val threadName = "[" + pId + "] [backup-thread]"

  logIdent = "%s ".format(threadName)
  // Publishes numDroppedMessages as a metric and reads the counter on every poll.
  newGauge(
    "ClusterBackup-numDroppedMessages",
    new Gauge[Int] {
      def value = numDroppedMessages.get()
    }
  )

  /**
   * The first check time for a partition that seek() has just rewound. Example: rewound at time T,
   * the health check thread looks at it no sooner than T + 20000 ms.
   */
  def delayRetryTime: Long = System.currentTimeMillis() + 20000

  /**
   * Builds everything in order: options, source ZooKeeper, topic list, producer, consumers (which
   * set groupIdString), admin clients, sync threads and the optional threads. Any start-up
   * failure, other than a Scala control throwable, logs and exits with code 1. Sync threads start
   * only when the topic list is non-empty, and main then waits on each thread's latch. A thread
   * that never started never counts its latch down, so main stays blocked until the process is
   * ended.
   */
  def main(args: Array[String])
  {
    info("Starting cluster backup...")

    try
    {
      val parser = new OptionParser
      val srcZkConnectOpt = parser.accepts("src.zkconnect", "Source cluster zooKeeper connect string.")
        .withRequiredArg()
        .describedAs("Connect of source zooKeeper")
        .ofType(classOf[String])
        .defaultsTo("localhost:2181")
      val srcZkSessionTimeoutOpt = parser.accepts("src.zksession.timeout.ms", "Source cluster zooKeeper session timeout.")
        .withRequiredArg()
        .describedAs("Session timeout of source zooKeeper")
        .ofType(classOf[java.lang.Integer])
        .defaultsTo(30000)
      val srcZkConnectionTimeoutOpt = parser.accepts("src.zkconnection.timeout.ms", "Source cluster zooKeeper connection timeout.")
        .withRequiredArg()
        .describedAs("Connection timeout of source zooKeeper")
        .ofType(classOf[java.lang.Integer])
        .defaultsTo(30000)

      val dstZkConnectOpt = parser.accepts("dst.zkconnect", "Destination cluster zooKeeper connect string.")
        .withRequiredArg()
        .describedAs("Connect of destination zooKeeper")
        .ofType(classOf[String])
        .defaultsTo("localhost:2181")
      val dstZkSessionTimeoutOpt = parser.accepts("dst.zksession.timeout.ms", "Destination cluster zooKeeper session timeout.")
        .withRequiredArg()
        .describedAs("Session timeout of destination zooKeeper")
        .ofType(classOf[java.lang.Integer])
        .defaultsTo(30000)
      val dstZkConnectionTimeoutOpt = parser.accepts("dst.zkconnection.timeout.ms", "Destination cluster zooKeeper connection timeout.")
        .withRequiredArg()
        .describedAs("Connection timeout of destination zooKeeper")
        .ofType(classOf[java.lang.Integer])
        .defaultsTo(30000)

      val offsetSyncEnableOpt = parser.accepts("offset.sync.enable", "whether sync state.")
        .withRequiredArg()
        .describedAs("Enable offset sync")
        .ofType(classOf[String])
        .defaultsTo("false")
      val offsetSyncIntervalOpt = parser.accepts("offset.sync.interval.seconds", "The frequency of offset sync.")
        .withRequiredArg()
        .describedAs("The frequency of offset sync")
        .ofType(classOf[java.lang.Integer])
        .defaultsTo(3)

      val configSyncEnableOpt = parser.accepts("config.sync.enable", "whether sync config.")
        .withRequiredArg()
        .describedAs("Enable config sync")
        .ofType(classOf[String])
        .defaultsTo("false")
      val configSyncIntervalOpt = parser.accepts("config.sync.interval.seconds", "The frequency of config sync.")
        .withRequiredArg()
        .describedAs("The frequency of config sync")
        .ofType(classOf[java.lang.Integer])
        .defaultsTo(300)

      val consumerConfigOpt = parser.accepts("consumer.config",
        "Embedded consumer config for consuming from the source cluster.")
        .withRequiredArg()
        .describedAs("config file")
        .ofType(classOf[String])

      val useNewConsumerOpt = parser.accepts("new.consumer",
        "Use new consumer in cluster backup.")

      val producerConfigOpt = parser.accepts("producer.config",
        "Embedded producer config.")
        .withRequiredArg()
        .describedAs("config file")
        .ofType(classOf[String])

      val numMsgSyncThreadsOpt = parser.accepts("num.message.sync.threads",
        "Number of message sync threads.")
        .withRequiredArg()
        .describedAs("Number of threads")
        .ofType(classOf[java.lang.Integer])
        .defaultsTo(1)
      val backupAllTopicsOpt = parser.accepts("all",
        "Backup all topics.")
      val topicsOpt = parser.accepts("topic",
        "Comma-separated list of backup topics.")
        .withRequiredArg()
        .describedAs("List of topics")
        .ofType(classOf[String])
      val offsetCommitIntervalMsOpt = parser.accepts("offset.commit.interval.ms",
        "Offset commit interval in ms")
        .withRequiredArg()
        .describedAs("offset commit interval in millisecond")
        .ofType(classOf[java.lang.Integer])
        .defaultsTo(60000)

      val helpOpt = parser.accepts("help", "Print this message.")

      // printUsageAndDie prints the usage and ends the process, so nothing below runs without
      // arguments.
      if (args.length == 0)
      {
        CommandLineUtils.printUsageAndDie(parser, "Continuously copy data between two Kafka clusters.")
      }

      val options = parser.parse(args : _*)
      if (options.has(helpOpt))
      {
        parser.printHelpOn(System.out)
        System.exit(0)
      }

      // Both config files are required; checkRequiredArgs ends the process when either option is
      // absent.
      CommandLineUtils.checkRequiredArgs(parser, options, consumerConfigOpt, producerConfigOpt)

      //#### create source cluster's ZkUtils instance for consumer
      val srcZkConnect = options.valueOf(srcZkConnectOpt)
      val srcZkSessionTimeout = options.valueOf(srcZkSessionTimeoutOpt).intValue
      val srcZkConnectionTimeout = options.valueOf(srcZkConnectionTimeoutOpt).intValue
      srcZkUtils = ZkUtils(srcZkConnect, srcZkSessionTimeout, srcZkConnectionTimeout, JaasUtils.isZkSecurityEnabled)
      // The starting view of the source: every topic except those in managerTopics and those with
      // a pending deletion node on the source.
      srcAllTopics = srcZkUtils.getAllTopics().toSet -- managerTopics -- listSrcAllTopicToBeDel

      backupAllTopics = if (options.has(backupAllTopicsOpt)) true else false
      if (backupAllTopics)
      {
        // With --all the list equals srcAllTopics as computed above, read a second time from
        // ZooKeeper.
        backupTopicsList = (srcZkUtils.getAllTopics().toSet -- managerTopics -- listSrcAllTopicToBeDel).toList
      }
      else
      {
        if (!options.has(topicsOpt))
        {
          error("Either --all or --topic must be specified.")
          System.exit(1)
        }
        // Splits on commas, trims, and strips one leading and one trailing double quote. Example:
        // the argument "a", b gives a and b. Empty entries such as the one in a,,b are kept as
        // empty strings.
        backupTopicsList = options.valueOf(topicsOpt).split(",").view.toList.map { topic =>
          var trimedTopic: String = topic.trim()
          if (trimedTopic.startsWith("\"")) trimedTopic = trimedTopic.substring(1)
          if (trimedTopic.endsWith("\"")) trimedTopic = trimedTopic.substring(0, trimedTopic.length - 1)
          trimedTopic
        }
      }
      // An empty list is only logged. Start-up continues, but the sync threads are never started.
      if (backupTopicsList.isEmpty)
        info("No topics to backup.")

      offsetCommitIntervalMs = options.valueOf(offsetCommitIntervalMsOpt).intValue()
      val numMsgSyncThreads = options.valueOf(numMsgSyncThreadsOpt).intValue()
      // Each thread owns one consumer, so at least one thread is needed to consume anything.
      if (numMsgSyncThreads < 1)
      {
        error("Number of message sync threads must be at least 1.")
        System.exit(1)
      }

      // create shutdown hook to stop the backup threads
      Runtime.getRuntime().addShutdownHook(new Thread() {
        // Runs on SIGTERM and on every System.exit call, including those of start-up failures and
        // abnormal thread exits.
        override def run() {
          info("Starting clean cluster backup shutdown process...")
          cleanShutdown()
        }
      })

      //#### create producer instance to send messages to dest-cluster
      producerConfigProps = Utils.loadProps(options.valueOf(producerConfigOpt))
      //#### setup client request parameters for producer
      maybeSetDefaultProperty(producerConfigProps, "retries", "3")
      // Each default applies only when the file leaves the key unset. acks=all with one in-flight
      // request per connection keeps a partition's records in order across retries.
      maybeSetDefaultProperty(producerConfigProps, "max.block.ms", "15000")
      maybeSetDefaultProperty(producerConfigProps, "acks", "all")
      maybeSetDefaultProperty(producerConfigProps, "max.in.flight.requests.per.connection", "1")
      maybeSetDefaultProperty(producerConfigProps, "all.batches.failed.need", "true")
      // Records are copied as raw bytes, so the serializers are forced regardless of the file.
      producerConfigProps.setProperty("key.serializer","org.apache.kafka.common.serialization.ByteArraySerializer")
      producerConfigProps.setProperty("value.serializer","org.apache.kafka.common.serialization.ByteArraySerializer")

      // Created before the consumers because their rebalance listeners flush it.
      producer = new ClusterBackupProducer(producerConfigProps)

      //#### create consumer connector
      consumerConfigProps = Utils.loadProps(options.valueOf(consumerConfigOpt))
      useNewConsumer = options.has(useNewConsumerOpt)

      // The consumer builders also set groupIdString, which the /clusterbackup path below depends
      // on, so this call must come first.
      clusterBackupConsumers = if (useNewConsumer) createNewConsumers(numMsgSyncThreads, None) else createOldConsumers(numMsgSyncThreads, None)

      // The admin clients take the same properties as the consumer and the producer, so they reach
      // the same source and destination brokers.
      srcAdminClient = if (useNewConsumer) AdminClient.create(consumerConfigProps) else null
      destAdminClient = if (useNewConsumer) AdminClient.create(producerConfigProps) else null

      // create message sync threads
      messageSyncThreads = (0 until numMsgSyncThreads).map(threadId => new MessageSyncThread(clusterBackupConsumers(threadId), threadId))

      // Every consumed record is turned into producer records by this handler.
      messageHandler = defaultClusterBackupMessageHandler

      //#### create offsetSync and configSync thread instance
      offsetSyncEnable = options.valueOf(offsetSyncEnableOpt).toBoolean
      configSyncEnable = options.valueOf(configSyncEnableOpt).toBoolean
      // The destination ZooKeeper is only needed by the two sync features.
      if (offsetSyncEnable || configSyncEnable)
      {
        val dstZkConnect = options.valueOf(dstZkConnectOpt)
        val dstZkSessionTimeout = options.valueOf(dstZkSessionTimeoutOpt).intValue
        val dstZkConnectionTimeout = options.valueOf(dstZkConnectionTimeoutOpt).intValue
        dstZkUtils = ZkUtils(dstZkConnect, dstZkSessionTimeout, dstZkConnectionTimeout, JaasUtils.isZkSecurityEnabled)
      }

      if (offsetSyncEnable)
      {
        val offsetSyncInterval = options.valueOf(offsetSyncIntervalOpt).intValue();
        offsetSyncThread = new OffsetSyncThread(offsetSyncInterval)
        offsetSyncThread.start()
      }

      configSyncInterval = options.valueOf(configSyncIntervalOpt).intValue();
      // Every instance of the same group registers here. ConfigSyncListener keeps
      // allBackupTopicsSet as the union of their topic lists. Subscribing before this instance
      // creates its own node lets that creation reach the listener too.
      val ClusterBackupPath = "/clusterbackup" + "/" + groupIdString
      srcZkUtils.makeSurePersistentPathExists(ClusterBackupPath)
      configSyncListener = new ConfigSyncListener()
      srcZkUtils.zkClient.subscribeChildChanges(ClusterBackupPath, configSyncListener)

      // register this backup node with its topics under an ephemeral sequential node
      val lockPath = ClusterBackupPath + "/lock"
      // The node data is the comma-joined topic list. The node is ephemeral, so when this
      // process's session ends its topics drop out of the union computed by the other instances.
      curNodePath = srcZkUtils.createSequentialEphemeralPath(lockPath, backupTopicsList.mkString(","))
      if (configSyncEnable) {
        configSyncThread = new ConfigSyncThread()
        configSyncThread.start()
      }
      backupRateThread = new BackupRateThread()
      backupRateThread.start()
      statisticThread = new StatisticThread()
      statisticThread.start()
      if (useNewConsumer) {
        topicHealthCheckThread = new TopicHealthCheckThread()
        topicHealthCheckThread.start()
      }
    }
    catch
    {
      // Scala control throwables are part of normal control flow and must not be turned into an
      // exit.
      case ct: ControlThrowable => throw ct
      case t: Throwable =>
        error("Exception when starting cluster backup.", t)
        System.exit(1)
    }
    // With no topics there is nothing to subscribe to, so the sync threads are left unstarted.
    if (!backupTopicsList.isEmpty)
      messageSyncThreads.foreach(_.start())
    messageSyncThreads.foreach(_.awaitShutdown())
  }

  /**
    * 更新consumer实例中负责拉取消息的topic列表，并针对新创建的topic进行truncate处理
   */
  private def updateTopicsListeners(toBeAdded: Set[String], needBackupTopicsSet: Set[String], sortTopicBy: String => Boolean, isTopicDeletion: Boolean): Unit = {
    /* split the topics to be added into created and failed ones */
      var (createdTopics, failedCreateTopics) = toBeAdded.intersect(needBackupTopicsSet).partition(sortTopicBy)
      /* truncate the destination topics to the earliest offsets of the source topics */
      if (useNewConsumer) {
        // Callers pass configSyncEx as sortTopicBy, so partitioning the added topics also creates
        // or reshapes each one on the destination: those that synced land in createdTopics, the
        // others in failedCreateTopics. With the new consumer, each destination partition of a
        // created topic is then truncated to the source partition's earliest offset.
        if (createdTopics.nonEmpty) {
          try {
            info(s"Truncating newly created topics: $createdTopics")
            val earliestOffsets = srcAdminClient.listOffsetsForTopics(createdTopics.toList, OffsetRequest.EarliestTime)
            // Partitions whose earliest source offset is 0 are left out of the truncation request.
            val result = destAdminClient.truncateToOffsets(earliestOffsets.filter { case (_, offset) => offset > 0 })
            val errors = result.filter { case (_, err) => err != Errors.NONE }
            if (errors.nonEmpty) {
              val errorTopics = errors.map { case (topicPartition, _) => topicPartition.topic }.toSet
              error(s"Failed to truncate topics: $errorTopics")
              errorTopics.foreach(topic => error(s"Truncation of topic $topic failed"))
              // A topic with any partition that failed to truncate is treated like a topic that
              // failed to create. Example: b failed to sync and a fails truncation, giving
              // failedCreateTopics {a, b}.
              failedCreateTopics = failedCreateTopics ++ errorTopics
            }
            info(s"Truncation result: $result")
          } catch {
            case e: Exception =>
              error(s"Failed to truncate topics $createdTopics: $e")
              createdTopics.foreach(topic => error(s"Truncation of topic $topic failed"))
              failedCreateTopics = failedCreateTopics ++ createdTopics
          }
        }
      }
      // Every consumer resubscribes to the whole backup set minus the failed topics, because a
      // subscription replaces the previous one. This runs only when a topic was created or
      // deleted. The old consumer ignores the call.
      if (createdTopics.nonEmpty || isTopicDeletion) {
        clusterBackupConsumers.foreach(_.addTopicListeners((needBackupTopicsSet -- failedCreateTopics).toList))
      }
  }

  /**
   * Turns configSync into a predicate: false on any Exception, so one bad topic does not stop the
   * others from syncing.
   */
  private def configSyncEx(topic: String, dstTopics: Set[String]): Boolean = {
    try {
      configSync(topic, dstTopics)
      true
    } catch {
      case e: Exception =>
        error(s"Config sync for topic $topic failed: $e")
        false
    }
  }

  /**
    * 对指定topic进行配置同步，对应topic不存在时则创建，分区数不匹配时则增加或删减分区，分区配置不匹配时覆盖为源集群的配置
   */
  private def configSync(topic: String, dstTopics: Set[String]): Unit = {
    // add topic data change listener
    val TopicsPath = "/brokers/topics"
    // All message sync threads are paused before the destination topic is created or reshaped.
    // Each thread goes on by itself a second later.
    messageSyncThreads.foreach(_.pause())

    // One data listener per source topic, created on first sync. The path is made to exist first
    // so the subscription has a node to watch. The listener follows later partition count changes.
    topicListenerLock synchronized {
      if (topicListenerMap.get(topic) == None) {
        val listener = new TopicDataChangesListener(topic)
        val topicPath = TopicsPath + "/" + topic
        srcZkUtils.makeSurePersistentPathExists(topicPath)
        srcZkUtils.zkClient.subscribeDataChanges(topicPath, listener)
        topicListenerMap.put(topic, listener)
        info(s"Added data change listener on $topicPath")
      }
    }

    // Sync topic partitions and configs
    val srcReplicaAssign = ClusterBackup.getReplicaAssignmentForTopic(srcZkUtils, topic)
    // For a topic that already exists on the destination, partition counts come from the replica
    // assignment JSON. Example: source 6 and destination 4 add partitions up to 6; source 3 and
    // destination 4 ask the destination to delete partitions down to 3.
    if (dstTopics.contains(topic)) {
      val dstReplicaAssign = ClusterBackup.getReplicaAssignmentForTopic(dstZkUtils, topic)
      val srcPartitions = srcReplicaAssign.size
      val dstPartitions = dstReplicaAssign.size
      if (srcPartitions > dstPartitions) {
        // 增加分区数, 防止对同一个topic新增分区的操作并发执行
        commandLock synchronized {
          // commandLock serialises every destination topic change made by the config sync thread
          // and the ZooKeeper listener threads.
          AdminUtils.addPartitions(dstZkUtils, topic, srcPartitions, "")
        }
        info(s"Added partitions of topic $topic from $dstPartitions to $srcPartitions")
      } else if (srcPartitions < dstPartitions) {
        // 删减分区数
        commandLock synchronized {
          // A pending delete-partitions node means a reduction is already under way, so it is not
          // requested again.
          if (!dstZkUtils.pathExists(ZkUtils.getDeletePartitionsPath(topic))) {
            AdminUtils.delPartitions(dstZkUtils, topic, srcPartitions)
            info(s"Deleting partitions of topic $topic from $dstPartitions to $srcPartitions")
          }
        }
      }
      val srcConfigs = AdminUtils.fetchEntityConfig(srcZkUtils, ConfigType.Topic, topic)
      val dstConfigs = AdminUtils.fetchEntityConfig(dstZkUtils, ConfigType.Topic, topic)
      // Source configs overwrite destination configs whenever the two property sets differ.
      if (!srcConfigs.equals(dstConfigs)) {
        commandLock synchronized {
          AdminUtils.changeTopicConfig(dstZkUtils, topic, srcConfigs)
        }
        info(s"Changed config of topic $topic from $dstConfigs to $srcConfigs")
      }
    } else {
      // create topic
      val partitions = srcReplicaAssign.size
      // The destination topic gets the source's partition count and the replication factor of
      // source partition 0, or 1 when partition 0 is absent. Example: replicas [1,2,3] for
      // partition 0 give a factor of 3. The replicas are placed by createTopic on the destination,
      // not copied from the source.
      val replicasOpt = srcReplicaAssign.get(TopicAndPartition(topic, 0))
      val replicasNum = replicasOpt match {
        case Some(replicas) => replicas.size
        case None => 1
      }
      val configs = AdminUtils.fetchEntityConfig(srcZkUtils, ConfigType.Topic, topic)
      commandLock synchronized {
        AdminUtils.createTopic(dstZkUtils, topic, partitions, replicasNum, configs)
      }
      info(s"Created topic $topic with $partitions partitions, replication factor $replicasNum and config $configs")
    }
  }

  /**
   * Reads the topic's node and expects JSON such as {"partitions":{"0":[1,2],"1":[2,3]}}, which
   * gives t-0 -> [1,2] and t-1 -> [2,3]. A missing node, unparsable JSON or no partitions key all
   * give an empty map, so size is 0 for such a topic.
   */
  def getReplicaAssignmentForTopic(zkUtils: ZkUtils, topic: String): mutable.Map[TopicAndPartition, Seq[Int]] = {
    val ret = new mutable.HashMap[TopicAndPartition, Seq[Int]]()
    val jsonPartitionMapOpt = zkUtils.readDataMaybeNull("/brokers/topics/%s".format(topic))._1
    jsonPartitionMapOpt match {
      case Some(jsonPartitionMap) =>
        Json.parseFull(jsonPartitionMap) match {
          case Some(m) => m.asInstanceOf[Map[String, Any]].get("partitions") match {
            case Some(repl) =>
              val replicaMap = repl.asInstanceOf[Map[String, Seq[Int]]]
              for ((partition, replicas) <- replicaMap) {
                ret.put(TopicAndPartition(topic, partition.toInt), replicas)
              }
            case None =>
          }
          case None =>
        }
      case None =>
    }
    ret
  }

  /**
   * Auto commit is turned off because commits follow producer flushes. The 10000 ms consumer
   * timeout makes the stream's hasNext throw ConsumerTimeoutException when idle, which lets the
   * sync loop commit on schedule. group.id is always overwritten. The whitelist joins topics with
   * '|': a and b become a|b.
   */
  private def createOldConsumers(numMsgSyncThreads: Int, customRebalanceListener: Option[kafka.javaapi.consumer.ConsumerRebalanceListener]) : Seq[ClusterBackupBaseConsumer] =
  {
    //#### set necessary configs and create old consumer connector
    consumerConfigProps.setProperty("auto.commit.enable", "false")
    maybeSetDefaultProperty(consumerConfigProps, "consumer.timeout.ms", "10000")
    maybeSetDefaultProperty(consumerConfigProps, "auto.offset.reset", "smallest")
    //#### only support one consumption mode: consumer group mode
    consumerConfigProps.setProperty("group.id", GroupCoordinator.ClusterBackupConsumerGroupName)
    groupIdString = consumerConfigProps.getProperty("group.id")

    // All connectors share one group id, so the group spreads the topics' partitions across the
    // threads.
    val connectors = (0 until numMsgSyncThreads).map(_ => new ZookeeperConsumerConnector(new ConsumerConfig(consumerConfigProps)))

    //#### use whitelist to create topic filter
    val filterSpec = new Whitelist(backupTopicsList.mkString("|"))

    (0 until numMsgSyncThreads).map { threadId =>
      val consumer = new ClusterBackupOldConsumer(connectors(threadId), filterSpec)
      // Each connector's listener commits before partitions are released and loads committed
      // offsets before fetchers start.
      connectors(threadId).setConsumerRebalanceListener(new InternalRebalanceListenerForOldConsumer(consumer, customRebalanceListener))
      consumer
    }
  }

  /**
   * Same rules as the old consumer, with the new consumer's keys. metadata.max.age.ms defaults to
   * 60000, which sets how often the consumer refreshes its metadata. Subscription and the
   * rebalance listener are set later, in each consumer's init.
   */
  def createNewConsumers(numMsgSyncThreads: Int, customRebalanceListener: Option[org.apache.kafka.clients.consumer.ConsumerRebalanceListener]): Seq[ClusterBackupBaseConsumer] =
  {
    consumerConfigProps.setProperty("enable.auto.commit", "false")
    maybeSetDefaultProperty(consumerConfigProps, "auto.offset.reset", "earliest")
    consumerConfigProps.setProperty("key.deserializer", classOf[ByteArrayDeserializer].getName)
    consumerConfigProps.setProperty("value.deserializer", classOf[ByteArrayDeserializer].getName)
    // Only applied when the consumer config file leaves the key unset.
    maybeSetDefaultProperty(consumerConfigProps, METADATA_MAX_AGE_CONFIG, "60000")
    consumerConfigProps.setProperty("group.id", GroupCoordinator.ClusterBackupConsumerGroupName)
    groupIdString = consumerConfigProps.getProperty("group.id")

    val consumers = (0 until numMsgSyncThreads).map(_ => new KafkaConsumer[Array[Byte], Array[Byte]](consumerConfigProps))
    consumers.map(consumer => new ClusterBackupNewConsumer(consumer, customRebalanceListener))
  }

  /**
   * Called by the sync threads and by the rebalance listeners, always after producer.flush, so
   * only acknowledged records have their offsets stored.
   */
  def commitOffsets(clusterBackupConsumer: ClusterBackupBaseConsumer) {
    if (exitingOnSendFailure) {
      // Do not commit offsets in the case of an error send failure on exit
      info("Exiting on send failure, skip committing offsets.")
      return
    } else {
      trace("Committing offsets.")
      try {
        clusterBackupConsumer.commit()
      } catch {
        // A wakeup can interrupt the commit itself. The commit is retried once and the exception
        // is rethrown so the sync loop sees the wakeup.
        case e: WakeupException  => {
          // commit once more, then re-throw to break the loop
          clusterBackupConsumer.commit()
          throw e
        }
        case _: CommitFailedException => {
          warn("Failed to commit offsets because the consumer group has rebalanced and assigned partitions to " +
            "another instance.")
        }
        // The unknown partitions are dropped from the pending offsets, so the next commit no
        // longer carries them and can succeed.
        case e: UnknownTopicOrPartitionForCommitException => {
          // drop the offsets of the unknown partitions from the next commit
          warn(s"Failed to commit offsets because of unknown topic partitions: $e")
          clusterBackupConsumer.removeOffsetForTopic(e.unknownTopicOrPartitions())
        }
      }
    }
  }

  /**
   * compareAndSet lets only the first caller run the shutdown, whether it comes from the shutdown
   * hook or elsewhere. Sync threads are stopped before the producer is closed, so no thread sends
   * on a closed producer. Only the sync threads that were started are joined: they start once
   * start-up has succeeded, and only when there are topics to back up.
   */
  def cleanShutdown() {
    /** atomic operations to tackle concurrent shutdown situation */
    if (isShuttingdown.compareAndSet(false, true)) {
      // Only the caller that sets isShuttingdown from false to true runs the following code, so threads are not
      // stopped repeatedly when cleanShutdown() is called concurrently.
      info("Start clean shutdown.")
      info("Shutting down message sync threads.")

    /** (1) stop and join all message sync threads */
    if (messageSyncThreads != null) {
      messageSyncThreads.foreach(_.shutdown())
      // Threads still in state NEW never count down their latch, so waiting on them would block
      // forever.
      messageSyncThreads.filter(_.getState != Thread.State.NEW).foreach(_.awaitShutdown())
    }

    /** (2) stop and join configSync thread if config sync enabled */
    if (configSyncEnable) {
      val ClusterBackupPath = "/clusterbackup" + "/" + groupIdString
      // The listener is removed before this instance's node is deleted, so the deletion does not
      // come back to this process. Deleting the node at once drops its topics from the other
      // instances' union without waiting for the session to expire.
      srcZkUtils.zkClient.unsubscribeChildChanges(ClusterBackupPath, configSyncListener)
      srcZkUtils.deletePath(curNodePath)
      if (configSyncThread != null) {
        info("Shutting down config sync thread.")
        configSyncThread.shutdown
        configSyncThread.awaitShutdown
        configSyncThread = null
      }
    }

    /** (3) stop and join backupRate thread */
    if (backupRateThread != null) {
      info("Shutting down backup rate thread.")
      backupRateThread.shutdown
      backupRateThread.awaitShutdown
      backupRateThread = null
    }

    /** stop and join offsetSync thread if offset sync enabled */
    if (offsetSyncEnable && offsetSyncThread != null) {
      info("Shutting down offset sync thread.")
      offsetSyncThread.shutdown
      offsetSyncThread.awaitShutdown
      offsetSyncThread = null
    }

    /** (4)  stop and join statistic thread */
    info("Shutting down statistic thread.")
    if (statisticThread != null) {
      statisticThread.shutdown
      statisticThread.awaitShutdown
    }

    /** (5)  stop and join health check thread */
    info("Shutting down topic health check thread.")
    if (topicHealthCheckThread != null) {
      topicHealthCheckThread.shutdown
      topicHealthCheckThread.awaitShutdown
      topicHealthCheckThread = null
    }

    /** (6)  close clusterBackupProducer */
    info("Closing producer.")
    // Runs only after every thread that sends has stopped. Closing a KafkaProducer waits for its
    // pending requests to complete.
    if (producer != null) {
      producer.close()
    }

    info("Producer closed.")
    info("Closing admin clients.")

    /** close all admin client instance */
    if (srcAdminClient != null) {
      srcAdminClient.close()
    }
    if (destAdminClient != null) {
      destAdminClient.close()
    }
    info("Clean shutdown done.")
  }
  }

  /**
   * Keeps a value that is already set and fills in the default otherwise. Example: retries=5 in
   * the file stays 5 and logs the override; an unset key gets the default and logs nothing.
   */
  private def maybeSetDefaultProperty(properties: Properties, propertyName: String, defaultValue: String) {
    val propertyValue = properties.getProperty(propertyName)
    properties.setProperty(propertyName, Option(propertyValue).getOrElse(defaultValue))
    if (properties.getProperty(propertyName) != defaultValue)
      info(s"Property $propertyName is overridden to $propertyValue.")
  }

  /**
   * Reads the old-consumer offset node of the group, topic and partition. A missing node gives
   * InvalidOffset; a node whose data is not a number throws NumberFormatException.
   */
  private def fetchOffsetFromZooKeeper(topicPartition: TopicPartition, groupId: String) = {
    val dirs = new ZKGroupTopicDirs(groupId, topicPartition.topic())
    val offsetString = srcZkUtils.readDataMaybeNull(dirs.consumerOffsetDir + "/" + topicPartition.partition())._1
    offsetString match {
      case Some(offset) => offset.toLong
      case None => OffsetMetadata.InvalidOffset
    }
  }

  /**
    * 获取当前源集群中全部待删除的topic列表
   */
  private def listSrcAllTopicToBeDel(): Set[String] = {
    // Topics with a pending deletion node on the source; an empty set when the delete-topics path
    // is absent.
    srcZkUtils.getChildrenParentMayNotExist(ZkUtils.DeleteTopicsPath).toSet
  }

  /**
    * 获取当前目标集群中全部待删除的topic列表
   */
  private def listDestAllTopicToBeDel(): Set[String] = {
    dstZkUtils.getChildrenParentMayNotExist(ZkUtils.DeleteTopicsPath).toSet
  }

  /**
    * 删除那些在目标集群有待删除标记，但却不在新的需要备份的topics集合中的topic
   */
  private def deleteDestTopic(toBeDelSet: Set[String], needBackupTopicsSet: Set[String], dstTopics: Set[String]): Unit = {
    // Acts only on topics that are outside needBackupTopicsSet, that exist on the destination and
    // that already have a delete node there. commandLock keeps the deletion from running at the
    // same time as another topic change.
    toBeDelSet.foreach { topic =>
      if (!needBackupTopicsSet.contains(topic) && dstZkUtils.pathExists(ZkUtils.getDeleteTopicPath(topic))) {
        if (dstTopics.contains(topic)) {
          try {
            commandLock synchronized {
              AdminUtils.deleteTopic(dstZkUtils, topic)
            }
            info(s"Deletion of topic $topic in destination cluster started.")
          } catch {
            // An existing delete node is only logged, and so is a topic that disappears between
            // the check and the call.
            case ze: ZkNodeExistsException => error(s"Topic $topic is already marked for deletion.")
            case ze: ZkNoNodeException => warn(s"Topic $topic does not exist in destination cluster.")
            case e: Exception => error(s"Failed to delete topic $topic.", e)
          }
        } else {
          warn(s"Ignoring deletion of topic $topic which does not exist in destination cluster.")
        }
      }
    }
  }

  /**
   * Each backup instance of the group keeps its topics in a node under the group's path; the
   * backup set is the union of them all, and the config sync thread follows its changes.
   */
  protected class ConfigSyncListener() extends IZkChildListener {

    /**
     * Each child is one instance's node holding its comma-joined topics. The set is rebuilt from
     * all children on every change and replaces the old one under the lock. On failure the
     * previous set is kept.
     */
    @throws(classOf[Exception])
    def handleChildChange(parentPath : String, currentChilds : util.List[String]) {
      trace(s"Children of $parentPath changed, updating the topics to back up.")
      try
      {
        // A child that vanished between listing and reading yields no data and is skipped. Empty
        // entries are dropped. Example: "a,b" and "b,c" give {a, b, c}.
        val topics = currentChilds.flatMap(child => srcZkUtils.readDataMaybeNull(parentPath + "/" + child)._1)
          .flatMap(_.split(",")).filter(_.nonEmpty).toSet
        allBackupTopicsLock synchronized {
          allBackupTopicsSet = topics
        }
      }
      catch
      {
        case e : Throwable => error("Failed to handle child change for config sync.", e)
      }
    }
  }


  class TopicsChildChangesListener extends IZkChildListener with Logging {
    this.logIdent = "[" + pId + "] [topics-child-changes-listener] "

    /**
     * Fires when source topics appear or disappear. Example: srcAllTopics {a, b} and children {a,
     * c} give toBeAddSet {c} and toBeDelSet {b}, and srcAllTopics becomes {a, c}. New topics in
     * the backup set are synced to the destination, and vanished topics go through
     * deleteDestTopic.
     */
    override def handleChildChange(parentPath: String, curChilds: util.List[String]): Unit = {
      info("%s child change, current child: %s".format(parentPath, curChilds.mkString(",")))

      var needBackupTopicsSet: Set[String] = Set.empty[String]
      val curChildsSet = curChilds.toSet
      var toBeAddSet: Set[String] = Set.empty
      var toBeDelSet: Set[String] = Set.empty

      allBackupTopicsLock synchronized {
        val srcToBeDelTopic = listSrcAllTopicToBeDel
        //filter manager topics
        toBeAddSet = curChildsSet -- srcAllTopics -- managerTopics -- srcToBeDelTopic
        toBeDelSet = srcAllTopics -- curChildsSet -- managerTopics
        srcAllTopics = curChildsSet -- managerTopics -- srcToBeDelTopic

        needBackupTopicsSet = allBackupTopicsSet
      }

      // Read outside allBackupTopicsLock; ZooKeeper calls do not need the in-memory lock.
      val dstTopics = dstZkUtils.getAllTopics().toSet
      //add scheduler data change listener
      updateTopicsListeners(toBeAddSet, if (backupAllTopics) srcAllTopics.toSet else needBackupTopicsSet,
        configSyncEx(_, dstTopics), toBeDelSet.nonEmpty)
      //need delete topic
      deleteDestTopic(toBeDelSet, needBackupTopicsSet, dstTopics)
    }
  }

  class TopicDataChangesListener(topic: String) extends IZkDataListener with Logging {
    this.logIdent = "[" + pId + "] [topic-data-changes-listener] "

    /**
     * The topic is taken from the last path segment and shadows the constructor argument. Only the
     * partition count is compared, with the same add and reduce rules as configSync; errors are
     * logged and the listener stays registered.
     */
    override def handleDataChange(dataPath: String, data: scala.Any): Unit = {
      try {
        //just handle partition count changes
        val topic = dataPath.substring(dataPath.lastIndexOf("/") + 1)
        val srcPartitions = getReplicaAssignmentForTopic(srcZkUtils, topic).size
        val dstPartitions = getReplicaAssignmentForTopic(dstZkUtils, topic).size
        if (srcPartitions > dstPartitions) {
          //add partitions for dest topic
          commandLock synchronized {
            AdminUtils.addPartitions(dstZkUtils, topic, srcPartitions, "")
          }
          info("Destination cluster add partitions. topic[%s], partitions [%d-->%d]".
            format(topic, dstPartitions, srcPartitions))
        } else if (srcPartitions < dstPartitions) {
          //delete partitions for dest topic
          commandLock synchronized {
            //not delete topic already delete node
            if (!dstZkUtils.pathExists(ZkUtils.getDeletePartitionsPath(topic))) {
              AdminUtils.delPartitions(dstZkUtils, topic, srcPartitions)
              info("Destination cluster delete partitions. topic[%s], partitions [%d-->%d]".
                format(topic, dstPartitions, srcPartitions))
            }
          }
        }
      } catch {
        case e: Throwable =>
          error("Error while handling data change for data path " + dataPath, e)
      }
    }

    /**
     * A deleted node is only logged, and the listener stays in topicListenerMap until the config
     * sync thread shuts down.
     */
    override def handleDataDeleted(dataPath: String): Unit = {
      info("Topic for path " + dataPath + " gets deleted")
    }
  }

  class TopicDeleteChildChangesListener extends IZkChildListener with Logging {
    this.logIdent = "[" + pId + "] [topics-deletion-changes-listener]"

    /**
     * Fires when deletion nodes appear on the source. An empty list means no deletion is pending,
     * so nothing is done. Example: source topics {a, b, c}, srcAllTopics {a, b}, marked {b} give
     * toBeAddSet {c} and srcAllTopics {a, c}. Consumers always resubscribe, because a deletion is
     * pending.
     */
    override def handleChildChange(parentPath: String, currentChilds: util.List[String]): Unit = {
      info("%s child changed, current childs are %s".format(parentPath, currentChilds.mkString(",")))
      //find add topics
      if (currentChilds.isEmpty) {
        //pass not delete topic
        return
      }

      var needBackupTopicsSet: Set[String] = Set.empty[String]
      var toBeAddSet: Set[String] = Set.empty

      allBackupTopicsLock synchronized {
        val srcCurrentTopics = srcZkUtils.getAllTopics().toSet
        toBeAddSet = srcCurrentTopics -- srcAllTopics -- managerTopics -- currentChilds.toSet
        srcAllTopics = srcCurrentTopics -- managerTopics -- currentChilds.toSet
        needBackupTopicsSet = allBackupTopicsSet
      }

      val destTopics = dstZkUtils.getAllTopics().toSet

      //add scheduler data change listener
      updateTopicsListeners(toBeAddSet, if (backupAllTopics) srcAllTopics.toSet else needBackupTopicsSet,
        configSyncEx(_, destTopics), true)

      //need delete topic
      deleteDestTopic(currentChilds.toSet, needBackupTopicsSet, destTopics)
    }
  }

  /**
   * Started only with config sync enabled. It owns the two source child listeners for the whole
   * time it runs and removes them, together with every topic data listener, when it stops.
   */
  class ConfigSyncThread extends Thread with KafkaMetricsGroup with Logging {
    private val threadName = "[" + pId + "] [config-sync-thread]"
    this.logIdent = "%s ".format(threadName)
    setName(threadName)

    private val shutdownLatch = new CountDownLatch(1)
    private val topicsPath: String = "/brokers/topics"
    private val topicsDelPath: String = "/admin/delete_topics"
    @volatile private var shuttingDown = false

    /**
     * Loops once a second. The first successful pass sets up the paths, srcAllTopics and the
     * listeners. Every pass compares the backup set with the previous pass's set held in
     * needBackupTopicsSet, then deletes destination topics that were dropped from it. A full sync
     * runs every threshold + 1 passes, or in the same pass when the set changed.
     */
    override def run() {
      info("Starting config sync thread ")
      var needBackupTopicsSet: Set[String] = Set.empty[String]
      var count = 0
      var firstExecute = true
      // Example: with the default of 300 the count reaches 301 after about 301 passes, so a full
      // sync runs roughly every five minutes, plus the time the work takes.
      val threshold = configSyncInterval

      val childListener: TopicsChildChangesListener = new TopicsChildChangesListener
      val deleteTopicChildListener: TopicDeleteChildChangesListener = new TopicDeleteChildChangesListener

      while (true) {

        // Checked at the top of each pass, so a stop takes effect within about a second plus the
        // current pass's work.
        if (shuttingDown) {
          try {
            //remove all listener
            srcZkUtils.zkClient.unsubscribeChildChanges(topicsPath, childListener)
            srcZkUtils.zkClient.unsubscribeChildChanges(topicsDelPath, deleteTopicChildListener)
            topicListenerLock synchronized {
              for ((topic, listener) <- topicListenerMap) {
                val topicPath = "/brokers/topics/" + topic
                srcZkUtils.zkClient.unsubscribeDataChanges(topicPath, listener)
                info("unsubscribe %s data changes ".format(topicPath))
              }
              topicListenerMap.clear()
            }
          }
          catch {
            case e: Throwable => info("Caught throwable.", e)
          }
          shutdownLatch.countDown()
          info("Config sync thread stopped")
          return
        }
        try {
          if (firstExecute) {
            srcZkUtils.makeSurePersistentPathExists(topicsPath)
            srcZkUtils.makeSurePersistentPathExists(topicsDelPath)
            //init srcAllTopics
            srcAllTopics = srcZkUtils.getAllTopics().toSet -- managerTopics -- listSrcAllTopicToBeDel

            // Subscribing only after srcAllTopics is set gives the listeners a base to compute
            // differences from.
            srcZkUtils.zkClient.subscribeChildChanges(topicsPath, childListener)
            srcZkUtils.zkClient.subscribeChildChanges(topicsDelPath, deleteTopicChildListener)
            firstExecute = false
          }

          var toBeDel: Set[String] = Set.empty
          var toBeAdd: Set[String] = Set.empty
          // Setting count to threshold makes the increment below exceed it, so a change in the set
          // triggers a full sync in this same pass.
          allBackupTopicsLock synchronized {
            val allTopics = if (backupAllTopics) srcAllTopics.toSet else allBackupTopicsSet.toSet
            toBeAdd = allTopics -- needBackupTopicsSet -- listSrcAllTopicToBeDel
            toBeDel = needBackupTopicsSet -- allTopics
            if (toBeAdd.nonEmpty || toBeDel.nonEmpty) count = threshold
            needBackupTopicsSet = allTopics
          }
          //handle delete dest topic
          // a topic that left the backup set because the source deleted it is deleted on the destination
          val srcTopicsNow = srcZkUtils.getAllTopics().toSet -- listSrcAllTopicToBeDel
          // Only topics that left the set because the source no longer has them are deleted on the
          // destination. A topic merely removed from the backup set but still present on the
          // source is kept.
          toBeDel.filterNot(srcTopicsNow.contains).foreach { topic =>
            commandLock synchronized {
              // Skips topics the destination lacks or has already marked for deletion.
              if (dstZkUtils.pathExists(ZkUtils.getTopicPath(topic)) && !dstZkUtils.pathExists(ZkUtils.getDeleteTopicPath(topic))) {
                AdminUtils.deleteTopic(dstZkUtils, topic)
                info("Destination cluster delete topic. name[%s]".format(topic))
              }
            }
          }

          count += 1
          // Full sync: each topic in the set is synced when the source has it, or deleted on the
          // destination when the source lacks it. dstTopics is read before the syncs, so topics
          // created during this pass still count as new for updateTopicsListeners, and those that
          // failed are left out.
          if (count > threshold) {
            val srcTopics = srcZkUtils.getAllTopics().toSet -- listSrcAllTopicToBeDel
            val dstTopics = dstZkUtils.getAllTopics().toSet -- listDestAllTopicToBeDel

            //find need sync configuration topics
            val failedSyncTopics = mutable.Set.empty[String]
            needBackupTopicsSet.foreach { topic => {
              if (srcTopics.contains(topic)) {
                if (!configSyncEx(topic, dstTopics)) {
                  failedSyncTopics += topic
                }
              }
              else if (dstTopics.contains(topic)) {
                commandLock synchronized {
                  if (!dstZkUtils.pathExists(ZkUtils.getDeleteTopicPath(topic))) {
                    AdminUtils.deleteTopic(dstZkUtils, topic)
                    info("Destination cluster delete topic. name[%s]".format(topic))
                  }
                }
              }
            }
            }

            // The deletion flag is raised when the destination holds topics the source lacks,
            // which forces the consumers to resubscribe.
            updateTopicsListeners((srcTopics -- dstTopics), needBackupTopicsSet,
              topic => !failedSyncTopics.contains(topic), (dstTopics -- srcTopics).nonEmpty)
            count = 0
          }
          Thread.sleep(1000)
        } catch {
          // Every error, including one in the first-pass setup, is only logged. firstExecute stays
          // true until that setup succeeds, so it is retried on the next pass.
          case e: Throwable => info("Caught throwable, continue iteration.", e)
        }
      }
    }

    /**
     * Only sets the flag; awaitShutdown blocks until run sees it and counts the latch down.
     */
    def shutdown() {
      try {
        info("Config sync shutting down.")
        shuttingDown = true
      }
      catch {
        case ie: InterruptedException => warn("Interrupt during shutdown of the config sync thread")
      }
    }

    def awaitShutdown() {
      try {
        shutdownLatch.await()
        info("Config sync thread shutdown complete.")
      }
      catch {
        case ie: InterruptedException => warn("Shutdown of the config sync thread interrupted")
      }
    }
  }


  /**
    * 打印统计信息线程
    */
  class StatisticThread extends Thread with KafkaMetricsGroup with Logging {

    private val threadName = "[" + pId + "] [statistic-thread]"
    private val shutdownLatch = new CountDownLatch(1)
    @volatile private var shuttingDown: Boolean = false

    this.logIdent = "%s ".format(threadName)
    setName(threadName);

    /**
     * Logs totals and per-second rates once at least 5 seconds have passed, and only when either
     * total grew. Example: received messages going from 1000 to 1500 over 5.0 s log a rate of
     * 100.0000.
     */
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
        if (shuttingDown) {
          shutdownLatch.countDown
          info("Statistic thread stopped")
          return
        }
        try {
          val curTime: Long = System.currentTimeMillis
          val elapsedSecs: Double = (curTime - lastTime) / 1000.0

          // Rates divide by the real elapsed time rather than the nominal 5 seconds, because the
          // loop wakes in whole seconds.
          if (elapsedSecs >= interval) {
            recvMessageFromBeginning = totalRecvMessages.get
            recvBytesFromBeginning = totalRecvBytes.get

            sendMessageFromBeginning = totalSendMessages.get
            sendBytesFromBeginning = totalSendBytes.get

            // The last values and the time are reset even when nothing is logged, so the next rate
            // covers only the next window.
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
            lastRecvMessages = recvMessageFromBeginning
            lastRecvBytes = recvBytesFromBeginning
            lastSendMessages = sendMessageFromBeginning
            lastSendBytes = sendBytesFromBeginning
            lastTime = curTime
          }
          Thread.sleep(1000);
        } catch {
          case e: Throwable => {
            info("Caught throwable, continue iteration.", e)
          }
        }
      }

    }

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
    private val topicSizeMap: mutable.Map[String, MsgSizeAndBackupSize] = mutable.Map()
    @volatile private var shuttingDown: Boolean = false

    this.logIdent = "%s ".format(threadName)
    setName(threadName)

    /**
     * Every eleventh pass of the one-second loop gathers the log size and backup progress of each
     * backed-up topic and logs those that changed.
     */
    override def run() {

      var sleepCount: Long = 0

      // Sets the shared SSL config from the consumer properties once, before any SimpleConsumer is
      // built, if it has not been set yet.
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
          // sleepCount exceeds 10 on the eleventh pass, so a round runs about every 11 seconds.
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

    /**
     * Each round rebuilds topicPidMap and offsetMap, opens at most one connection per leader
     * broker and closes them all at the end. topicSizeMap survives across rounds so only changes
     * are logged.
     */
    private def getRateOfBackup(): Unit = {
      try {
        /**
          * 该函数两个作用
          * - (1)将allTopicsSet中属于 srcAllTopics的topic找出来
          * - (2)去旧版高级API所提供的ConsumerGroup下的offset(消费组的Offset)
          */
        var topicList: List[String] = null
        allBackupTopicsLock synchronized {
          // 备份所有的topic
          if (backupAllTopics)
            topicList = srcAllTopics.toList
          else
          // 备份一部分topic
            topicList = (allBackupTopicsSet & srcAllTopics).toList
        }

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
          // Connections are not kept between rounds; the finally block clears both maps, so the
          // next round opens new ones.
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
      // Opens a SimpleConsumer to the broker's endpoint for the client security protocol, with a
      // 10000 ms socket timeout and a 100000-byte buffer. Any failure gives None.
      try {
        zkUtils.getBrokerInfo(bid) match {
          case Some(brokerInfo) => {
            val broker = brokerInfo.getBrokerEndPoint(ListenerName.forSecurityProtocol(ClientUtils.getSecurityProtocol()))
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

              // Asks for one offset before LatestTime, which is the partition's log end offset;
              // that value is used as its size. A partition without a leader or a connection
              // counts as 0.
              val request =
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
      // Sums log size and committed backup offset over the topic's partitions in id order.
      // Example: partition 0 with 100 and 90 and partition 1 with 50 and 50 log size 150, backup
      // 140, lag 10 and partitions (0,100,90)(1,50,50).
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
              // A partition with no committed offset counts as 0 backed up.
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
      // Nothing is filled in before the first successful fetch. Partitions missing from the
      // group's offsets count as 0.
      backupGroupLock synchronized {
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
      // Reads each partition's old-consumer offset node of the group; a missing node counts as 0.
      topicPartitions.foreach(topicAndPartition => {
        val topicDirs = new ZKGroupTopicDirs(group, topicAndPartition.topic)
        val offsetPath = topicDirs.consumerOffsetDir + "/%d".format(topicAndPartition.partition)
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
      // The partitions come from the source ZooKeeper. With the new consumer, the backup group's
      // offsets are fetched through srcAdminClient under backupGroupLock. Errors are only logged,
      // and the round goes on with whatever the maps hold.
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

          backupGroupLock synchronized {
            // Each offset is wrapped as PartitionData with empty metadata and no error, to match
            // the type of backupGroupOffsetInfo.
            backupGroupOffsetInfo = srcAdminClient.listGroupOffsets(groupIdString).mapValues(new OffsetFetchResponse.PartitionData(_, "", Errors.NONE))
          }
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

  /** A consumer group's offset of one partition. */
  case class GroupTopicAndPartition(group: String, topicPartition: TopicPartition)

  /** The size of a topic's data on the source and how much of it is backed up, in offsets. */
  case class MsgSizeAndBackupSize(msgSize: Long, backupSize: Long)

  /**
   * Every interval, the committed offsets of the backed-up topics' consumer groups are copied from
   * the source to the destination: old-consumer groups in ZooKeeper and, with the new consumer,
   * the groups in Kafka, but the backup group.
   * Offsets already written, as dstOffsetsMap keeps them, are not written again.
   */
  class OffsetSyncThread(intervalSeconds: Int) extends ShutdownableThread("[" + pId + "] [offset-sync-thread]") {
    /**
     * Sleeps first, so the first sync happens one interval after start. Exceptions are logged and
     * the next interval runs as usual.
     */
    override def doWork() {
      Thread.sleep(intervalSeconds * 1000L)
      try syncOffsets()
      catch {
        case e: Exception => warn("Caught exception, continue iteration.", e)
      }
    }

    private def syncOffsets() {
      // The topics whose offsets are copied: every source topic with --all, otherwise the backup
      // set limited to topics the source still has.
      val topics = allBackupTopicsLock synchronized {
        if (backupAllTopics) srcAllTopics else allBackupTopicsSet & srcAllTopics
      }
      // For each topic, each group getAllConsumerGroupsForTopicEx returns and each partition node
      // under that group's offsets path, collecting group and partition pairs.
      val zkOffsets = for (topic <- topics.toSeq; group <- srcZkUtils.getAllConsumerGroupsForTopicEx(topic).toSeq;
                           partition <- srcZkUtils.getChildrenParentMayNotExist(new ZKGroupTopicDirs(group, topic).consumerOffsetDir))
        yield GroupTopicAndPartition(group, new TopicPartition(topic, partition.toInt))
      // Writes a ZooKeeper offset to the destination only when it is valid and differs from the
      // last value written. Example: t-0 of group g at 42, with 40 last written, is written and
      // recorded as 42; the next round with 42 skips it.
      zkOffsets.map(key => key -> fetchOffsetFromZooKeeper(key.topicPartition, key.group))
        .filter { case (key, offset) => offset >= 0 && !dstOffsetsMap.get(key).contains(offset) }.foreach { case (key, offset) =>
          dstZkUtils.updatePersistentPath(new ZKGroupTopicDirs(key.group, key.topicPartition.topic).consumerOffsetDir + "/" +
            key.topicPartition.partition, offset.toString)
          dstOffsetsMap.put(key, offset)
        }
      // Groups known to the source brokers, except the backup group itself, are copied by sending
      // an offset commit for the changed partitions of backed-up topics straight to that group's
      // coordinator on the destination.
      if (srcAdminClient != null) srcAdminClient.listAllGroupsFlattened().map(_.groupId).filter(_ != groupIdString).foreach { group =>
        val changed = srcAdminClient.listGroupOffsets(group).filter { case (tp, offset) =>
          topics.contains(tp.topic) && !dstOffsetsMap.get(GroupTopicAndPartition(group, tp)).contains(offset)
        }
        if (changed.nonEmpty) {
          // Only partitions the destination accepts without error are recorded, so rejected ones
          // are retried next interval.
          val request = new OffsetCommitRequest.Builder(group, changed.mapValues(new OffsetCommitRequest.PartitionData(_, "")).asJava)
          destAdminClient.send(destAdminClient.findCoordinator(group), ApiKeys.OFFSET_COMMIT, request).asInstanceOf[OffsetCommitResponse]
            .responseData.asScala.foreach { case (tp, error) =>
              if (error == Errors.NONE.code) dstOffsetsMap.put(GroupTopicAndPartition(group, tp), changed(tp))
              else warn(s"Failed to sync the offset of group $group on $tp: ${Errors.forCode(error)}")
            }
        }
      }
    }
  }

  /**
   * The operations a message sync thread needs from either consumer kind. init is called once by
   * the thread before its loop and hasData gates each pass. updateCommitMap loads committed
   * offsets on assignment, and removeOffsetForTopic drops pending offsets after an
   * unknown-partition commit failure. addTopicListeners replaces the subscription, resume returns
   * the partitions it actually resumed, and failedProduced records an offset to rewind to.
   */
  trait ClusterBackupBaseConsumer extends BaseConsumer {
    def init()

    def hasData: Boolean

    def updateCommitMap(partitions: java.util.Collection[TopicPartition]): Unit

    def removeOffsetForTopic(partitions: java.util.Collection[TopicPartition]): Unit

    def addTopicListeners(newTopicList: List[String]): Unit

    def resume(topicPartitions: List[TopicPartition]): Set[TopicPartition]

    def failedProduced(topicPartition: TopicPartition, offset: Long): Unit
  }

  class TopicHealthCheckThread extends Thread with KafkaMetricsGroup with Logging {
    private val threadName = "[" + pId + "]" + s" [topic-health-check-thread]"
    private val shutdownLatch = new CountDownLatch(1)

    this.logIdent = "%s ".format(threadName)

    setName(threadName)

    @volatile private var shuttingDown: Boolean = false

    /**
     * Started only with the new consumer. Every 2 seconds, when partitions are paused, it works on
     * a snapshot taken under the lock. A partition whose topic left the source is dropped. One
     * that is due and whose destination partition has a leader is queued for resume and dropped;
     * one that is due but not usable gets a later check time.
     */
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
            // The snapshot lets the checks below call the broker without holding
            // failTopicPartitionLock.
            val failTopicPartitions = failTopicPartitionLock synchronized {
              failTpProducerMap.toMap
            }
            val allTopics = srcZkUtils.getAllTopics()
            debug(s"current failed topic-partition list: ${failTopicPartitions.keySet}")
            failTopicPartitions.foreach(tpr => {
              if (allTopics.contains(tpr._1.topic())) {
                val now = System.currentTimeMillis()
                // Not yet due: left unchanged until a later pass.
                if (now >= tpr._2._2) {
                  // The backoff grows as 2^retries seconds. Example: retries 0 waits 1 s and
                  // retries 8 waits 256 s; from 9 retries on each wait is 300000 ms.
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
                    failTopicPartitionLock synchronized {
                      failTpProducerMap.put(tpr._1, nextRetryTimes)
                    }
                  }
                }
              } else {
                // A topic that the source no longer has cannot be resumed, so its entry is
                // dropped.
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
            recoveryPartitions.clear()
          }
        }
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

  /**
   * Runs one consumer. Its ordinary end comes through shutdown or exitingOnSendFailure; any other
   * end stops the whole process.
   */
  class MessageSyncThread(clusterBackupConsumer: ClusterBackupBaseConsumer, val threadId: Int) extends Thread with KafkaMetricsGroup with Logging {
    private val threadName = "[" + pId + "]" + s" [message-sync-thread-$threadId]"
    private val shutdownLatch = new CountDownLatch(1)
    /**
     * Time of the last flush and commit; only this thread reads and writes it.
     */
    private var lastOffsetCommitMs = System.currentTimeMillis()
    this.logIdent = "%s ".format(threadName)

    setName(threadName)

    @volatile private var shuttingDown: Boolean = false
    /**
     * Set by pause() from the config sync thread while this thread reads it, hence volatile.
     */
    @volatile private var pausedUntilMs = 0L

    /**
     * Each pass resumes partitions queued for this consumer, waits out a pause, takes one record,
     * and sends the records the handler builds from it. It then commits when the interval is up,
     * or at once when a send failed.
     */
    override def run() {
      info("Starting message sync thread")
      try {
        clusterBackupConsumer.init()

        var produceSuccess = true
        // The outer loop exists so wakeups and old-consumer timeouts, caught below, return to the
        // inner loop instead of ending the thread.
        while (!exitingOnSendFailure && !shuttingDown) {
          try {
            while (!exitingOnSendFailure && !shuttingDown && clusterBackupConsumer.hasData) {
              produceSuccess = true
              // tryLock keeps threads from waiting on each other; a thread that misses the lock
              // tries again on its next record. The queue holds partitions of all consumers, and
              // each thread takes out only those its consumer resumed.
              if (!toResumeTopicPartitions.isEmpty && resumeTopicPartitionsLock.tryLock()) {
                try {
                  val resumed: Set[TopicPartition] = clusterBackupConsumer.resume(toResumeTopicPartitions.toList)
                  resumed.foreach(toResumeTopicPartitions.remove(_))
                  if (resumed.nonEmpty) {
                    info(s"resume to consume topic-partitions $resumed")
                  }
                } finally resumeTopicPartitionsLock.unlock
              }
              // Sleeps in 100 ms steps so a shutdown request is not held up by a pause.
              while (!shuttingDown && System.currentTimeMillis < pausedUntilMs) Thread.sleep(100)
              val data = clusterBackupConsumer.receive()
              // null means nothing was consumed: a timeout, an empty poll, or no subscription yet.
              if (data != null) {
                trace("Sending message with value size %d and offset %d".format(data.value.length, data.offset))
                val records = messageHandler.handle(data).iterator
                while (produceSuccess && records.hasNext) {
                  // With the new consumer, a failed send stops the rest of this record's batch;
                  // the rewind recorded by failedProduced makes them come back.
                  if (useNewConsumer) {
                    produceSuccess = doSend(records.next())
                  } else {
                    producer.send(records.next(), clusterBackupConsumer)
                  }
                }
              }
              // A failed send forces an immediate flush and commit instead of waiting for the
              // interval.
              maybeFlushAndCommitOffsets(!produceSuccess)
            }
          } catch {
            // wakeup() from stop() or addTopicListeners lands here. The loop rechecks the flags
            // and goes on if neither is set.
            case cwe: WakeupException =>
              trace("Caught ConsumerWakeupException, continue iteration.")
            // the old consumer's hasData times out after consumer.timeout.ms without messages
            case cte: ConsumerTimeoutException =>
              trace("Caught ConsumerTimeoutException, continue iteration.")
              maybeFlushAndCommitOffsets()
          }
        }
      } catch {
        // Any other failure sets exitingOnSendFailure, which ends every other sync loop and stops
        // further commits.
        case t: Throwable =>
          exitingOnSendFailure = true
          fatal("Message sync thread failure due to ", t)
      } finally {
        // The final forced commit is skipped by commitOffsets when the exit came from a failure.
        // The consumer is then stopped and closed and the latch released.
        CoreUtils.swallow(maybeFlushAndCommitOffsets(true))
        info("Shutting down consumer connectors.")
        CoreUtils.swallow(clusterBackupConsumer.stop())
        CoreUtils.swallow(clusterBackupConsumer.cleanup())
        shutdownLatch.countDown()
        info("Message sync thread stopped")
        // An exit not requested through cleanShutdown ends the process; exiting runs the shutdown
        // hook, which stops everything else.
        if (!isShuttingdown.get()) {
          fatal("Message sync thread exited abnormally, stopping the whole cluster backup.")
          System.exit(-1)
        }
      }
    }

    /** Holds consuming back for a second while a config sync reshapes the destination; the thread then goes on. */
    def pause() {
      // Called by configSync before it changes destination topics. There is no resume call; the
      // wait ends by time alone.
      pausedUntilMs = System.currentTimeMillis + 1000
    }

    /**
     * The flush waits for every sent record to be acknowledged, so committed offsets never run
     * ahead of the destination. Example: with a 60000 ms interval and the last commit 61 s ago,
     * the next call commits.
     */
    def maybeFlushAndCommitOffsets(force: Boolean = false) {
      if (force || System.currentTimeMillis - lastOffsetCommitMs > offsetCommitIntervalMs) {
        debug("Committing consumer offset automatically.")
        producer.flush()
        commitOffsets(clusterBackupConsumer)
        lastOffsetCommitMs = System.currentTimeMillis
      }
    }

    /**
     * For the new consumer, stop() wakes it out of poll. The old consumer's stop does nothing, so
     * that thread notices the flag after its current read returns or times out.
     */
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

    /**
     * Retriable failures, including timeouts, record the failed offset so the consumer rewinds the
     * partition, and return false so the caller stops sending the batch.
     */
    private def doSend(record: ProducerRecordEx[Array[Byte], Array[Byte]]): Boolean = {
      try {
        producer.send(record, clusterBackupConsumer)
        true
      } catch {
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
        // Rewrapped with the partition in the message and rethrown, which ends the thread through
        // its outer catch.
        case e: UnknownServerException =>
          val tp = new TopicPartition(record.topic, record.partition)
          throw new UnknownServerException(s"send $tp failed. ${e.getMessage}", e.getCause)
        case e: Throwable =>
          throw e
      }
    }
  }

  /**
   * Reads one stream from a ZooKeeper connector. The connector commits its own positions to
   * ZooKeeper; the local map only feeds commitOffsetsMap.
   */
  class ClusterBackupOldConsumer(connector: ZookeeperConsumerConnector, filterSpec: TopicFilter) extends ClusterBackupBaseConsumer {
    private var iter: ConsumerIterator[Array[Byte], Array[Byte]] = null
    private val offsets = new mutable.HashMap[TopicPartition, Long]()

    /**
     * One stream is asked for, and require makes start-up fail loudly if the connector returns
     * another count.
     */
    override def init() {
      // Creating one stream per each connector instance
      val streams = connector.createMessageStreamsByFilter(filterSpec, 1, new DefaultDecoder(), new DefaultDecoder())
      require(streams.size == 1)
      val stream = streams(0)
      iter = stream.iterator()
    }

    override def addTopicListeners(newTopicList: List[String]): Unit = {
      //Ignore
    }

    /**
     * Blocks until a message arrives, or throws ConsumerTimeoutException after
     * consumer.timeout.ms, which the sync loop turns into a timed commit.
     */
    override def hasData: Boolean = {
      iter.hasNext()
    }

    override def receive(): BaseConsumerRecord = {
      try {
        val messageAndMetadata = iter.next()
        totalRecvMessages.addAndGet(1)
        totalRecvBytes.addAndGet(messageAndMetadata.message.length)
        val tp = new TopicPartition(messageAndMetadata.topic, messageAndMetadata.partition)
        // The stored value is the next offset to read: offset 41 is stored as 42.
        offsets.put(tp, messageAndMetadata.offset + 1)
        BaseConsumerRecord(messageAndMetadata.topic,
          messageAndMetadata.partition,
          messageAndMetadata.offset,
          messageAndMetadata.timestamp,
          messageAndMetadata.timestampType,
          messageAndMetadata.key,
          messageAndMetadata.message)
      } catch {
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
     * The local map is copied into commitOffsetsMap only after the connector's commit returns,
     * then cleared.
     */
    override def commit() {
      connector.commitOffsets
      offsets.foreach(tpr => {
        commitOffsetsMap.put(tpr._1, tpr._2)
      })
      offsets.clear()
    }

    /**
     * Loads the group's ZooKeeper offsets for newly assigned partitions; partitions without a node
     * are left out.
     */
    override def updateCommitMap(partitions: java.util.Collection[TopicPartition]) = {
      partitions foreach (partition => {
        val offset = fetchOffsetFromZooKeeper(partition, groupIdString)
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


  /**
    * rebalance listener for the new consumer
    */
  class InternalRebalanceListenerForNewConsumer(clusterBackupConsumer: ClusterBackupBaseConsumer, customRebalanceListener: Option[ConsumerRebalanceListener])
    extends ConsumerRebalanceListener {

    /**
     * poll runs this on the sync thread that already holds addTopicListenerLock. commit takes that
     * reentrant lock again. Flushing first makes the committed offsets cover only acknowledged
     * records.
     */
    override def onPartitionsRevoked(partitions: java.util.Collection[TopicPartition]) {
      debug("revoked partitions: " + partitions)
      producer.flush()
      commitOffsets(clusterBackupConsumer)
      // Revoked partitions no longer belong to this consumer, so their last committed offsets are
      // forgotten.
      partitions.asScala.foreach(commitOffsetsMap.remove(_))
      customRebalanceListener.foreach(_.onPartitionsRevoked(partitions))
    }

    /**
     * Loads the group's committed offsets for the new partitions into commitOffsetsMap before the
     * custom listener runs.
     */
    override def onPartitionsAssigned(partitions: java.util.Collection[TopicPartition]) {
      debug("assigned partitions: " + partitions)
      clusterBackupConsumer.updateCommitMap(partitions)
      customRebalanceListener.foreach(_.onPartitionsAssigned(partitions))
    }
  }

  class InternalRebalanceListenerForOldConsumer(clusterBackupConsumer: ClusterBackupBaseConsumer, customRebalanceListener: Option[kafka.javaapi.consumer.ConsumerRebalanceListener])
    extends kafka.javaapi.consumer.ConsumerRebalanceListener {

    /**
     * Same order as the new consumer's revoke: flush, commit, then forget each released
     * partition's offset.
     */
    override def beforeReleasingPartitions(partitionOwnership: java.util.Map[String, java.util.Set[java.lang.Integer]]) {
      producer.flush()
      commitOffsets(clusterBackupConsumer)
      partitionOwnership.asScala.foreach { case (topic, partitions) =>
        partitions.asScala.foreach(partition => commitOffsetsMap.remove(new TopicPartition(topic, partition)))
      }
      customRebalanceListener.foreach(_.beforeReleasingPartitions(partitionOwnership))
    }

    /**
     * Flattens the topic-to-partition assignment into a set of partitions and loads their
     * committed offsets before fetching starts.
     */
    override def beforeStartingFetchers(consumerId: String, partitionAssignment: java.util.Map[String, java.util.Map[java.lang.Integer, ConsumerThreadId]]) {
      val partitions: Set[TopicPartition] = partitionAssignment.asScala.map { case (topic, partitions) =>
        partitions.asScala.keys.map(partition => new TopicPartition(topic, partition)) }.flatten.toSet
      clusterBackupConsumer.updateCommitMap(partitions.asJava)
      customRebalanceListener.foreach(_.beforeStartingFetchers(consumerId, partitionAssignment))
    }
  }

  /**
   * Turns one consumed record into any number of producer records; the sync thread sends them in
   * list order.
   */
  trait ClusterBackupMessageHandler {
    def handle(record: BaseConsumerRecord): util.List[ProducerRecordEx[Array[Byte], Array[Byte]]]
  }

  /**
   * Wraps one KafkaProducer. When config sync is on, a send waits for the destination partition to
   * exist, and a send can be blocking or asynchronous with a callback that feeds failures back to
   * the consumer.
   */
  class ClusterBackupProducer(val producerProps: Properties) {

    /**
     * Without client.id, the id is the nanoTime string and the producer gets it with the
     * __system_clusterbackup prefix. With client.id x, only this field becomes the prefix followed
     * by x, while the producer keeps x.
     */
    var clientId = producerProps.getProperty(ProducerConfig.CLIENT_ID_CONFIG)

    if (null == clientId) {
      clientId = System.nanoTime().toString
      producerProps.setProperty(ProducerConfig.CLIENT_ID_CONFIG, "__system_clusterbackup" + clientId)
    } else {
      clientId = "__system_clusterbackup" + clientId
    }

    /**
     * producer.type=sync waits for each send's result; any other value, or none, sends
     * asynchronously.
     */
    val sync = producerProps.getProperty("producer.type", "async").equals("sync")

    val producer = new KafkaProducer[Array[Byte], Array[Byte]](producerProps)

    /**
     * The counters grow when the record is handed over, not when it is acknowledged.
     */
    def send(record: ProducerRecordEx[Array[Byte], Array[Byte]], consumer: ClusterBackupBaseConsumer) {
      if (ClusterBackup.configSyncEnable) {
        var numPartitions = producer.partitionsFor(record.topic).size
        // Polls every 3 s until the destination topic has the record's partition. Example:
        // partition 5 with 4 destination partitions waits until there are at least 6. A record
        // with a negative partition would wait forever.
        while (record.partition() < 0 || record.partition() >= numPartitions) {
          info("Partitions[%d] of %s is not in the range [0...%d).".format(record.partition(), record.topic, numPartitions))
          Thread.sleep(3000L)
          numPartitions = producer.partitionsFor(record.topic).size
        }
      }

      if (sync) {
        // Future.get reports a failed send as an ExecutionException, which doSend's specific cases
        // do not match.
        this.producer.send(record, null).get()
      } else {
        this.producer.send(record, new ClusterBackupProducerCallback(record, consumer))
      }
      ClusterBackup.totalSendMessages.addAndGet(1)
      ClusterBackup.totalSendBytes.addAndGet(record.value.length);
    }

    def flush() = this.producer.flush()

    def close() {
      this.producer.close()
    }

    def close(timeout: Long) { this.producer.close(timeout, TimeUnit.MILLISECONDS) }

    /**
     * True only when the partition id is within the count the destination reports and its leader
     * is known. A metadata timeout, after at most max.block.ms, gives false.
     */
    def isTopicPartitionValid(tp: TopicPartition): Boolean = {
      try {
        val tps = producer.partitionsFor(tp.topic).asScala.map(part =>
          (part.partition().toInt, Option(part.leader()))).toMap

        tp.partition >= 0 && tp.partition < tps.size && tps(tp.partition).nonEmpty
      } catch {
        case e: TimeoutException =>
          debug("check tp " + tp + " failed. " + e.getMessage)
          false
      }
    }

  }

  /**
   * Runs on the producer's I/O thread, so it only records the failure; the consumer applies the
   * rewind on its own thread.
   */
  class ClusterBackupProducerCallback(record: ProducerRecordEx[Array[Byte], Array[Byte]], consumer: ClusterBackupBaseConsumer)
    extends ErrorLoggingCallback(record.topic, record.key, record.value, false) {
    /**
     * Every failure is logged by the parent and counted as dropped. A duplicate offset is skipped,
     * a retriable error rewinds the partition, and any other error may stop the backup.
     */
    override def onCompletion(metadata: RecordMetadata, exception: Exception) {
      if (exception != null) {
        super.onCompletion(metadata, exception)
        // The destination already holds this offset, so the record is not sent again and the
        // consumer keeps going.
        if (exception.isInstanceOf[OffsetDuplicateException]) {
          val tp = new TopicPartition(record.topic(), record.partition())
          warn(s"produce to $tp found duplicate offset ${record.offset()}, will skip this message and retry next. ${exception.getMessage}")
        } else if (exception.isInstanceOf[RetriableException]) {
          val tp = new TopicPartition(record.topic(), record.partition())
          consumer.failedProduced(tp, record.offset())
          warn(s"Produce failed. $tp --> ${record.offset()}. ${exception.getMessage}")
        } else if (abortOnSendFailure) {
          // A zero-timeout close drops any records still buffered, and the flag stops every sync
          // loop and every commit.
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
      // The record keeps the source partition and offset; the offset is what failedProduced later
      // rewinds to.
      val producerRecordEx = new ProducerRecordEx[Array[Byte], Array[Byte]](record.topic, record.partition, record.key, record.value, record.offset)
      Collections.singletonList(producerRecordEx)
    }
  }

  /**
   * Feeds records one partition at a time from the last poll and keeps the next offset per
   * partition to commit. Send failures reported from other threads are only recorded; receive
   * applies them on this consumer's thread before taking a record, because KafkaConsumer may be
   * used from only one thread.
   */
  class ClusterBackupNewConsumer(consumer: Consumer[Array[Byte], Array[Byte]], customRebalanceListener: Option[ConsumerRebalanceListener], topicList: List[String] = backupTopicsList)
    extends ClusterBackupBaseConsumer {

    /**
     * recordIter walks inSendTopicPartition's records, and consumedPartitions holds the partitions
     * of the last poll not yet started.
     */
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

    /**
     * Called from config sync threads while this consumer's thread may sit in poll holding
     * addTopicListenerLock. Each wakeup makes that poll throw so the lock comes free; the lock is
     * tried for 4 ms, with another wakeup after each miss.
     */
    override def addTopicListeners(addTopicList: List[String]) {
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
            // Set in finally, so a subscribe that throws still ends the loop and the exception
            // reaches the caller.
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

    /**
     * Runs under addTopicListenerLock so subscription changes never meet a poll. Example: a poll
     * returning t-0 and t-1 is served as all of t-0, then all of t-1, and only then is there
     * another 100 ms poll. Each return inside the block leaves the method, and inLock releases the
     * lock on the way out.
     */
    def receive(): BaseConsumerRecord = {

      val record: ConsumerRecord[Array[Byte], Array[Byte]] = CoreUtils.inLock(addTopicListenerLock) {
        // Before the first subscription there is nothing to poll.
        if (consumer.subscription().size() == 0) {
          return null
        }
        // Pending rewinds are applied before any record is taken, so a rewound partition's later
        // records, already fetched, are never sent.
        commitFailedTopicPartition()
        if (recordIter == null || !recordIter.hasNext) {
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

      // The stored value is the next offset to read, e.g. 42 after record 41.
      ClusterBackup.totalRecvMessages.addAndGet(1)
      ClusterBackup.totalRecvBytes.addAndGet(record.value.length)
      val tp = new TopicPartition(record.topic, record.partition)
      offsets.put(tp, record.offset + 1)
      new BaseConsumerRecord(record.topic,
        record.partition,
        record.offset,
        record.timestamp,
        record.timestampType,
        record.key,
        record.value)
    }

    /**
     * Only wakes a blocked poll; the consumer is closed later in cleanup.
     */
    def stop() {
      this.consumer.wakeup()
    }

    def cleanup() {
      this.consumer.close()
    }

    /**
     * Commits the pending next offsets and moves them into commitOffsetsMap only on success, so a
     * failed commit keeps them pending.
     */
    def commit() {
      CoreUtils.inLock(addTopicListenerLock) {
        try consumer.commitSync(offsets.map { case (tp, offset) => (tp, new OffsetAndMetadata(offset, "")) }.asJava)
        catch {
          // the stock consumer reports a partition that no longer exists as a plain KafkaException
          case e: org.apache.kafka.common.KafkaException if e.getClass == classOf[org.apache.kafka.common.KafkaException] =>
            // A plain KafkaException is checked against the topics the cluster lists. Example:
            // pending t-0 at 42 and g-3 at 7, with g-3 missing from the listing, throws the
            // unknown-partition exception naming g-3; commitOffsets then drops it.
            val existing = consumer.listTopics().values.asScala.flatMap(_.asScala).map(p => new TopicPartition(p.topic, p.partition)).toSet
            val unknown = offsets.keySet.filterNot(existing.contains)
            if (unknown.isEmpty) throw e
            throw new UnknownTopicOrPartitionForCommitException(e.getMessage, unknown.asJava)
        }
        // Only reached after commitSync returned.
        offsets.foreach { case (tp, offset) => commitOffsetsMap.put(tp, offset) }
        offsets.clear()
      }
    }

    /**
     * committed() gives null for partitions the group never committed; those are left out.
     */
    def updateCommitMap(partitions: java.util.Collection[TopicPartition]) {
      partitions.asScala.foreach(
        partition => {
          val offsetMetadata = consumer.committed(partition)
          if (offsetMetadata != null)
            commitOffsetsMap.put(partition, offsetMetadata.offset)
        })
    }

    def removeOffsetForTopic(partitions: java.util.Collection[TopicPartition]) {
      partitions.asScala.foreach(offsets.remove(_))
    }

    /**
     * Partitions queued for another consumer are not resumed here and stay queued for it.
     */
    def resume(topicPartitions: List[TopicPartition]): Set[TopicPartition] = {
      CoreUtils.inLock(addTopicListenerLock) {
        // only this consumer's partitions; the others stay queued for the consumer that holds them
        val assigned = topicPartitions.filter(consumer.assignment.contains).toSet
        // Resuming a partition this consumer does not hold would throw, which the filter above
        // prevents.
        consumer.resume(assigned.asJava)
        assigned
      }
    }

    /**
     * Keeps the lowest failed offset per partition, so the rewind covers every failed record.
     * Example: failures at 50 then 45 keep 45; a later failure at 60 keeps 45.
     */
    def failedProduced(topicPartition: TopicPartition, offset: Long) {
      CoreUtils.inLock(failedProducedTopicPartitionLock) {
        val currentFailedOffset = failedProducedTopicPartitionOffsets.get(topicPartition)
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
      // The map is filled by callbacks on the producer thread; here the seek, the drop and the
      // clear all happen under the same lock.
      if (failedProducedTopicPartitionOffsets.nonEmpty)
        CoreUtils.inLock(failedProducedTopicPartitionLock) {
          seek(failedProducedTopicPartitionOffsets)
          drop(failedProducedTopicPartitionOffsets.keySet)
          failedProducedTopicPartitionOffsets.clear()
        }
    }

    /**
     * Rewinds only partitions whose position is past the failed offset, pauses them, commits the
     * rewound offset and hands them to the health check thread. Example: position 60 and failed 45
     * seek to 45; position 40 is left as it is.
     */
    private def seek(failedTpOffsets: collection.Map[TopicPartition, Long]) {
      val resetPartitionOffsets = mutable.Map[TopicPartition, Long]()
      failedTpOffsets.foreach(off => {
        val currentOffset = consumer.position(off._1)
        if (currentOffset > off._2) {
          consumer.seek(off._1, off._2)
          resetPartitionOffsets += (off._1 -> off._2)
        }
      })
      // Paused partitions return nothing from poll until TopicHealthCheckThread queues them and
      // resume is called.
      consumer.pause(resetPartitionOffsets.keySet asJavaCollection)
      commit(resetPartitionOffsets)
      /** when reset the commit offset, the tp must not produce any more data to the dest broker until OK    **/
      failTopicPartitionLock.synchronized {
        // Retry count 0 with a first check at delayRetryTime, 20 s from now.
        resetPartitionOffsets.foreach(off => failTpProducerMap.put(off._1, (0, delayRetryTime)))
      }
      warn(s"reset commit offset $resetPartitionOffsets.")
    }

    /**
     * Commits synchronously so the rewound offset is stored even if the process stops right after.
     */
    private def commit(commitOffsets: collection.Map[TopicPartition, Long]) {
      if (commitOffsets != null && commitOffsets.nonEmpty) {
        try {
          consumer.commitSync(commitOffsets.map { off =>
            (off._1, new OffsetAndMetadata(off._2, ""))
          }.asJava)
          // The pending entry is removed so a later regular commit cannot overwrite the rewound
          // offset with a higher one.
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

    /**
     * Discards records already fetched for rewound partitions. For the partition being drained the
     * iterator is dropped and the next receive moves on; any other partition is taken out of the
     * queue.
     */
    private def drop(topicPartitions: collection.Set[TopicPartition]) {
      topicPartitions.foreach(tp => {
        if (tp == inSendTopicPartition) {
          recordIter = null
        } else {
          consumedPartitions -= tp
        }
      })
    }

  }
}
