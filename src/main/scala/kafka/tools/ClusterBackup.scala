package kafka.tools

import java.lang.management.ManagementFactory
import java.util
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger, AtomicLong}
import java.util.concurrent.locks.ReentrantLock

import com.yammer.metrics.core.Gauge
import joptsimple.OptionParser
import kafka.admin.{AdminClient, AdminUtils}
import kafka.api.OffsetRequest
import kafka.common.{OffsetMetadata, TopicAndPartition}
import kafka.consumer.{BaseConsumerRecord, ConsumerConfig, Whitelist, ZookeeperConsumerConnector}
import kafka.coordinator.GroupCoordinator
import kafka.javaapi.consumer.ConsumerRebalanceListener
import kafka.metrics.KafkaMetricsGroup
import kafka.server.ConfigType
import kafka.utils.{CommandLineUtils, Json, ShutdownableThread, ZKGroupTopicDirs, ZkUtils}
import org.I0Itec.zkclient.{IZkChildListener, IZkDataListener}
import org.I0Itec.zkclient.exception.{ZkNoNodeException, ZkNodeExistsException}
import org.apache.kafka.clients.consumer.{CommitFailedException, KafkaConsumer}
import org.apache.kafka.clients.consumer.ConsumerConfig.METADATA_MAX_AGE_CONFIG
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.errors.{UnknownTopicOrPartitionForCommitException, WakeupException}
import org.apache.kafka.common.protocol.Errors
import org.apache.kafka.common.requests.OffsetFetchResponse
import org.apache.kafka.common.security.JaasUtils
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import org.apache.kafka.common.utils.Utils
import scala.collection.JavaConverters._
import scala.collection.mutable.HashMap
import scala.collection.{Map, Seq, Set, mutable}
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
  private var producer: ClusterBackupProducer = null
  private var clusterBackupConsumers: Seq[ClusterBackupBaseConsumer] = null
  private var messageSyncThreads: Seq[MessageSyncThread] = null

  private val isShuttingdown: AtomicBoolean = new AtomicBoolean(false)

  private val numDroppedMessages: AtomicInteger = new AtomicInteger(0)

  private var messageHandler: ClusterBackupMessageHandler = null
  private var offsetCommitIntervalMs = 0
  private var abortOnSendFailure: Boolean = true
  /**
   * Volatile because sync threads read this flag when deciding whether to commit.
   */
  @volatile private var exitingOnSendFailure: Boolean = false
  private var srcZkUtils: ZkUtils = null
  private var dstZkUtils: ZkUtils = null
  private val commitOffsetsMap = new ConcurrentHashMap[TopicPartition,Long]()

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
  private val backupGroupLock = new Object
  private var backupGroupOffsetInfo: Map[TopicPartition, OffsetFetchResponse.PartitionData] = null

  //#### update statistics for source cluster
  private var totalRecvMessages: AtomicLong = new AtomicLong(0)
  private var totalRecvBytes: AtomicLong = new AtomicLong(0)
  //#### update statistics for target cluster
  private var totalSendMessages: AtomicLong = new AtomicLong(0)
  private var totalSendBytes: AtomicLong = new AtomicLong(0)
  private var statisticThread: StatisticThread = null
  private var topicHealthCheckThread: TopicHealthCheckThread = null

  /** Delay retry time when send failed */
  private val failTpProducerMap = new HashMap[TopicPartition, (Long, Long)]()
  private val failTopicPartitionLock = new Object
  private val toResumeTopicPartitions = new mutable.HashSet[TopicPartition]()
  private val resumeTopicPartitionsLock = new ReentrantLock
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

  private var curNodePath: String = ""

  // 源集群全部的topics
  private var srcAllTopics: Set[String] = null

  // 需要备份的topics集合
  private var allBackupTopicsSet: Set[String] = null
  private val allBackupTopicsLock = new Object

  // 源集群中各topic的数据变更监听器
  private val topicListenerMap = new HashMap[String, TopicDataChangesListener]()
  private val topicListenerLock = new Object

  /** 每次add/delete topic以及分区数和配置变更需要加锁串行操作 */
  private val commandLock = new Object

  /** topic-listener lock */
  private val addTopicListenerLock = new ReentrantLock()

  /** admin clients of the source and destination clusters */
  var srcAdminClient: AdminClient = null
  var destAdminClient: AdminClient = null

  /** process id of this backup instance */
  private var pId: String = ManagementFactory.getRuntimeMXBean().getName().split("@")(0)

  private val threadName = "[" + pId + "] [backup-thread]"

  // Every log line from this object is prefixed with the process id, e.g. "[1234] [backup-thread]
  // ".
  logIdent = "%s ".format(threadName)
  newGauge(
    "ClusterBackup-numDroppedMessages",
    new Gauge[Int] {
      def value = numDroppedMessages.get()
    }
  )

  /**
   * The retry time is 20000 ms (20 s) after the current time.
   */
  def delayRetryTime: Long = System.currentTimeMillis() + 20000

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

      CommandLineUtils.checkRequiredArgs(parser, options, consumerConfigOpt, producerConfigOpt)

      //#### create source cluster's ZkUtils instance for consumer
      val srcZkConnect = options.valueOf(srcZkConnectOpt)
      val srcZkSessionTimeout = options.valueOf(srcZkSessionTimeoutOpt).intValue
      val srcZkConnectionTimeout = options.valueOf(srcZkConnectionTimeoutOpt).intValue
      // The source ZooKeeper client is needed before option checks finish, because --all reads the
      // topic list from it.
      srcZkUtils = ZkUtils(srcZkConnect, srcZkSessionTimeout, srcZkConnectionTimeout, JaasUtils.isZkSecurityEnabled)

      backupAllTopics = if (options.has(backupAllTopicsOpt)) true else false
      if (backupAllTopics)
      {
        // With --all, internal topics and topics already marked for deletion on the source are
        // left out.
        backupTopicsList = (srcZkUtils.getAllTopics().toSet -- managerTopics -- listSrcAllTopicToBeDel).toList
      }
      else
      {
        if (!options.has(topicsOpt))
        {
          error("Either --all or --topic must be specified.")
          System.exit(1)
        }
        // Each comma-separated entry is trimmed and loses one leading and one trailing double
        // quote, e.g. ` "orders" ` becomes `orders`.
        backupTopicsList = options.valueOf(topicsOpt).split(",").view.toList.map { topic =>
          var trimedTopic: String = topic.trim()
          if (trimedTopic.startsWith("\"")) trimedTopic = trimedTopic.substring(1)
          if (trimedTopic.endsWith("\"")) trimedTopic = trimedTopic.substring(0, trimedTopic.length - 1)
          trimedTopic
        }
      }
      if (backupTopicsList.isEmpty)
        info("No topics to backup.")

      offsetCommitIntervalMs = options.valueOf(offsetCommitIntervalMsOpt).intValue()
      val numMsgSyncThreads = options.valueOf(numMsgSyncThreadsOpt).intValue()
      // This count also sets how many consumers are created, one per thread.
      if (numMsgSyncThreads < 1)
      {
        error("Number of message sync threads must be at least 1.")
        System.exit(1)
      }

      // create shutdown hook to stop the backup threads
      Runtime.getRuntime().addShutdownHook(new Thread() {
        override def run() {
          info("Starting clean cluster backup shutdown process...")
          cleanShutdown()
        }
      })

      //#### create producer instance to send messages to dest-cluster
      producerConfigProps = Utils.loadProps(options.valueOf(producerConfigOpt))
      //#### setup client request parameters for producer
      maybeSetDefaultProperty(producerConfigProps, "retries", "3")
      maybeSetDefaultProperty(producerConfigProps, "max.block.ms", "15000")
      maybeSetDefaultProperty(producerConfigProps, "acks", "all")
      // With retries enabled, one in-flight request per connection keeps retried batches in order.
      maybeSetDefaultProperty(producerConfigProps, "max.in.flight.requests.per.connection", "1")
      maybeSetDefaultProperty(producerConfigProps, "all.batches.failed.need", "true")
      // Records carry raw bytes, so the byte-array serializers are set unconditionally.
      producerConfigProps.setProperty("key.serializer","org.apache.kafka.common.serialization.ByteArraySerializer")
      producerConfigProps.setProperty("value.serializer","org.apache.kafka.common.serialization.ByteArraySerializer")

      producer = new ClusterBackupProducer(producerConfigProps)

      //#### create consumer connector
      consumerConfigProps = Utils.loadProps(options.valueOf(consumerConfigOpt))
      useNewConsumer = options.has(useNewConsumerOpt)

      clusterBackupConsumers = if (useNewConsumer) createNewConsumers(numMsgSyncThreads, None) else createOldConsumers(numMsgSyncThreads, None)

      // Admin clients exist only with the new consumer; truncation in updateTopicsListeners is
      // guarded by the same flag.
      srcAdminClient = if (useNewConsumer) AdminClient.create(consumerConfigProps) else null
      destAdminClient = if (useNewConsumer) AdminClient.create(producerConfigProps) else null

      // create message sync threads
      messageSyncThreads = (0 until numMsgSyncThreads).map(threadId => new MessageSyncThread(threadId))

      messageHandler = defaultClusterBackupMessageHandler

      //#### create offsetSync and configSync thread instance
      offsetSyncEnable = options.valueOf(offsetSyncEnableOpt).toBoolean
      configSyncEnable = options.valueOf(configSyncEnableOpt).toBoolean
      // The destination ZooKeeper client exists only when offset or config sync is enabled, and
      // stays null otherwise.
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
      // groupIdString is assigned only inside createNewConsumers or createOldConsumers, so the
      // consumers must be created before this path is built; otherwise the path ends in "null".
      val ClusterBackupPath = "/clusterbackup" + "/" + groupIdString
      // The child listener is subscribed even when config sync is disabled.
      srcZkUtils.makeSurePersistentPathExists(ClusterBackupPath)
      configSyncListener = new ConfigSyncListener()
      srcZkUtils.getZkClient.subscribeChildChanges(ClusterBackupPath, configSyncListener)

      // register this backup node with its topics under an ephemeral sequential node
      val lockPath = ClusterBackupPath + "/lock"
      // The node data is the comma-joined topic list. The node is ephemeral, so it vanishes when
      // this session ends, and creating it fires the child listener on every instance, this one
      // included.
      curNodePath = srcZkUtils.createSequentialEphemeralPath(lockPath, backupTopicsList.mkString(","))
      statisticThread = new StatisticThread()
      statisticThread.start()
      if (useNewConsumer) {
        topicHealthCheckThread = new TopicHealthCheckThread()
        topicHealthCheckThread.start()
      }
    }
    catch
    {
      // Scala control-flow throwables are rethrown rather than logged as a startup failure.
      case ct: ControlThrowable => throw ct
      case t: Throwable =>
        error("Exception when starting cluster backup.", t)
        System.exit(1)
    }
    // Threads are started only when there are topics, but main always blocks here until they
    // finish.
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
        if (createdTopics.nonEmpty) {
          try {
            info(s"Truncating newly created topics: $createdTopics")
            val earliestOffsets = srcAdminClient.listOffsetsForTopics(createdTopics.toList, OffsetRequest.EarliestTime)
            // Partitions whose earliest source offset is 0 are skipped, since there is nothing
            // below 0 to truncate. Any partition-level error moves its whole topic into
            // failedCreateTopics.
            val result = destAdminClient.truncateToOffsets(earliestOffsets.filter { case (_, offset) => offset > 0 })
            val errors = result.filter { case (_, err) => err != Errors.NONE }
            if (errors.nonEmpty) {
              val errorTopics = errors.map { case (topicPartition, _) => topicPartition.topic }.toSet
              error(s"Failed to truncate topics: $errorTopics")
              errorTopics.foreach(topic => error(s"Truncation of topic $topic failed"))
              failedCreateTopics = failedCreateTopics ++ errorTopics
            }
            info(s"Truncation result: $result")
          } catch {
            // If the admin calls throw, every topic in the batch counts as failed, so none of them
            // is subscribed this round.
            case e: Exception =>
              error(s"Failed to truncate topics $createdTopics: $e")
              createdTopics.foreach(topic => error(s"Truncation of topic $topic failed"))
              failedCreateTopics = failedCreateTopics ++ createdTopics
          }
        }
      }
      // Consumers are resubscribed only when something was created or a topic was deleted. The new
      // subscription is the full needed set minus failures, so it replaces the old one rather than
      // adding to it.
      if (createdTopics.nonEmpty || isTopicDeletion) {
        clusterBackupConsumers.foreach(_.updateTopics(needBackupTopicsSet -- failedCreateTopics))
      }
  }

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
    // Nothing in this method resumes them.
    messageSyncThreads.foreach(_.pause())

    topicListenerLock synchronized {
      // At most one data listener is kept per topic. The ZooKeeper node is created first so the
      // subscription has a path to watch.
      if (topicListenerMap.get(topic) == None) {
        val listener = new TopicDataChangesListener(topic)
        val topicPath = TopicsPath + "/" + topic
        srcZkUtils.makeSurePersistentPathExists(topicPath)
        srcZkUtils.getZkClient.subscribeDataChanges(topicPath, listener)
        topicListenerMap.put(topic, listener)
        info(s"Added data change listener on $topicPath")
      }
    }

    // Sync topic partitions and configs
    val srcReplicaAssign = ClusterBackup.getReplicaAssignmentForTopic(srcZkUtils, topic)
    if (dstTopics.contains(topic)) {
      val dstReplicaAssign = ClusterBackup.getReplicaAssignmentForTopic(dstZkUtils, topic)
      val srcPartitions = srcReplicaAssign.size
      val dstPartitions = dstReplicaAssign.size
      // Growing calls addPartitions with the source count. Shrinking is requested only if no
      // delete-partitions node is pending for the topic, so an in-progress shrink is not requested
      // twice. commandLock serializes all destination admin writes.
      if (srcPartitions > dstPartitions) {
        // 增加分区数, 防止对同一个topic新增分区的操作并发执行
        commandLock synchronized {
          AdminUtils.addPartitions(dstZkUtils, topic, srcPartitions, "")
        }
        info(s"Added partitions of topic $topic from $dstPartitions to $srcPartitions")
      } else if (srcPartitions < dstPartitions) {
        // 删减分区数
        commandLock synchronized {
          if (!dstZkUtils.pathExists(ZkUtils.getDeletePartitionsPath(topic))) {
            AdminUtils.delPartitions(dstZkUtils, topic, srcPartitions)
            info(s"Deleting partitions of topic $topic from $dstPartitions to $srcPartitions")
          }
        }
      }
      val srcConfigs = AdminUtils.fetchEntityConfig(srcZkUtils, ConfigType.Topic, topic)
      val dstConfigs = AdminUtils.fetchEntityConfig(dstZkUtils, ConfigType.Topic, topic)
      // When configs differ, the source config replaces the destination one as a whole.
      // Destination-only keys are not merged in.
      if (!srcConfigs.equals(dstConfigs)) {
        commandLock synchronized {
          AdminUtils.changeTopicConfig(dstZkUtils, topic, srcConfigs)
        }
        info(s"Changed config of topic $topic from $dstConfigs to $srcConfigs")
      }
    } else {
      // create topic
      val partitions = srcReplicaAssign.size
      // The replication factor is taken from partition 0's replica list, for example [1,2,3] gives
      // 3. If partition 0 is absent, it defaults to 1.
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
   * Parses JSON like {"partitions":{"0":[1,2]}} into (topic,0) -> [1,2]. A missing node,
   * unparsable JSON or a missing "partitions" key gives an empty map, which means 0 partitions to
   * the callers.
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

  private def createOldConsumers(numMsgSyncThreads: Int, customRebalanceListener: Option[ConsumerRebalanceListener]) : Seq[ClusterBackupBaseConsumer] =
  {
    //#### set necessary configs and create old consumer connector
    consumerConfigProps.setProperty("auto.commit.enable", "false")
    maybeSetDefaultProperty(consumerConfigProps, "consumer.timeout.ms", "10000")
    maybeSetDefaultProperty(consumerConfigProps, "auto.offset.reset", "smallest")
    //#### only support one consumption mode: consumer group mode
    consumerConfigProps.setProperty("group.id", GroupCoordinator.ClusterBackupConsumerGroupName)
    groupIdString = consumerConfigProps.getProperty("group.id")

    // One connector per thread; each yields a single stream (head), so thread i reads only from
    // connector i.
    val connectors = (0 until numMsgSyncThreads).map(_ => new ZookeeperConsumerConnector(new ConsumerConfig(consumerConfigProps)))

    //#### use whitelist to create topic filter
    val filterSpec = new Whitelist(backupTopicsList.mkString("|"))

    (0 until numMsgSyncThreads).map(threadId =>
      new OldConsumer(connectors(threadId).createMessageStreamsByFilter(filterSpec).head, customRebalanceListener))
  }

  def createNewConsumers(numMsgSyncThreads: Int, customRebalanceListener: Option[org.apache.kafka.clients.consumer.ConsumerRebalanceListener]): Seq[ClusterBackupBaseConsumer] =
  {
    consumerConfigProps.setProperty("enable.auto.commit", "false")
    maybeSetDefaultProperty(consumerConfigProps, "auto.offset.reset", "earliest")
    consumerConfigProps.setProperty("key.deserializer", classOf[ByteArrayDeserializer].getName)
    consumerConfigProps.setProperty("value.deserializer", classOf[ByteArrayDeserializer].getName)
    maybeSetDefaultProperty(consumerConfigProps, METADATA_MAX_AGE_CONFIG, "60000")
    consumerConfigProps.setProperty("group.id", GroupCoordinator.ClusterBackupConsumerGroupName)
    groupIdString = consumerConfigProps.getProperty("group.id")

    val consumers = (0 until numMsgSyncThreads).map(_ => new KafkaConsumer[Array[Byte], Array[Byte]](consumerConfigProps))
    consumers.map(consumer => new NewConsumer(consumer, customRebalanceListener))
  }

  /**
   * Offsets are skipped once exitingOnSendFailure is set, so messages that were not delivered are
   * consumed again after restart.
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
        // On wakeup, the pending offsets are committed once more and the exception is rethrown so
        // the caller's loop ends.
        case e: WakeupException  => {
          // commit once more, then re-throw to break the loop
          clusterBackupConsumer.commit()
          throw e
        }
        case _: CommitFailedException => {
          warn("Failed to commit offsets because the consumer group has rebalanced and assigned partitions to " +
            "another instance.")
        }
        // Unknown partitions are dropped from the consumer's pending offsets; otherwise every
        // later commit would fail the same way.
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
   * on a closed producer. Sync threads are joined only when srcAllTopics is non-empty.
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
      messageSyncThreads.foreach(_.initiateShutdown())
      if (srcAllTopics != null && !srcAllTopics.isEmpty) {
        messageSyncThreads.foreach(_.awaitShutdown())
      }
    }

    /** (2) stop and join configSync thread if config sync enabled */
    if (configSyncEnable) {
      // Unsubscribing first means deleting this instance's ephemeral node does not start a config
      // sync in this process. Other instances still see the child change.
      val ClusterBackupPath = "/clusterbackup" + "/" + groupIdString
      srcZkUtils.getZkClient.unsubscribeChildChanges(ClusterBackupPath, configSyncListener)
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
   * A value from the config file wins over the default. The log fires whenever the final value
   * differs from the default, e.g. retries=5 logs "overridden to 5".
   */
  private def maybeSetDefaultProperty(properties: Properties, propertyName: String, defaultValue: String) {
    val propertyValue = properties.getProperty(propertyName)
    properties.setProperty(propertyName, Option(propertyValue).getOrElse(defaultValue))
    if (properties.getProperty(propertyName) != defaultValue)
      info(s"Property $propertyName is overridden to $propertyValue.")
  }

  /**
   * A missing offset node yields OffsetMetadata.InvalidOffset instead of throwing.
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
    // Only topics outside the new backup set whose delete path already exists in the destination
    // are passed to deleteTopic. Topics missing from the destination are only logged.
    toBeDelSet.foreach { topic =>
      if (!needBackupTopicsSet.contains(topic) && dstZkUtils.pathExists(ZkUtils.getDeleteTopicPath(topic))) {
        if (dstTopics.contains(topic)) {
          try {
            commandLock synchronized {
              AdminUtils.deleteTopic(dstZkUtils, topic)
            }
            info(s"Deletion of topic $topic in destination cluster started.")
          } catch {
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
   * The listener starts a ConfigSyncThread and joins it, so the ZooKeeper event thread blocks
   * until the sync ends and child events are handled one at a time.
   */
  protected class ConfigSyncListener() extends IZkChildListener {

    @throws(classOf[Exception])
    def handleChildChange(parentPath : String, currentChilds : util.List[String]) {
      trace(s"Children of $parentPath changed, starting config sync.")
      try
      {
        val configSync = new ConfigSyncThread()
        configSync.start()
        configSync.join()
      }
      catch
      {
        case e : Throwable => error("Failed to handle child change for config sync.", e)
      }
    }
  }

  /**
   * Counters are reset after each report, so every line covers one 300-second window (5 * 60 *
   * 1000 ms).
   */
  protected class StatisticThread extends ShutdownableThread("Statistic-Thread") {
    override def doWork() {
      val statisticMs = 5 * 60 * 1000
      Thread.sleep(statisticMs)
      info(s"In the last ${statisticMs / 1000} seconds: received ${totalRecvMessages.get()} messages " +
        s"(${totalRecvBytes.get()} bytes), sent ${totalSendMessages.get()} messages (${totalSendBytes.get()} bytes)")
      totalRecvMessages.set(0)
      totalRecvBytes.set(0)
      totalSendMessages.set(0)
      totalSendBytes.set(0)
    }
  }

  /**
    * If the message handler is specified, for each message client has, the handler will parse
    * the message and returns a list of messages which will be sent to target cluster.
    * Note that the message handler will be executed in the message sync thread
    * thus the time consumed here will delay the normal message synchronizing.
    */
  trait ClusterBackupMessageHandler {
    def handle(record: BaseConsumerRecord): util.List[BaseProducerRecord]
  }

  /**
   * Each source record becomes exactly one record for the same topic and partition, with key and
   * value unchanged.
   */
  private object defaultClusterBackupMessageHandler extends ClusterBackupMessageHandler {
    override def handle(record: BaseConsumerRecord): util.List[BaseProducerRecord] = {
      Seq(new BaseProducerRecord(record.topicPartition(), record.key(), record.value())).asJava
    }
  }

  /**
    * Listens to data changes of a topic in the source cluster and syncs the topic's
    * partitions and configs to the destination cluster.
    *
    * @param topicStr: topic which has data changes in source cluster
    */
  class TopicDataChangesListener(topicStr: String) extends IZkDataListener {

    @throws(classOf[Exception])
    def handleDataChange(dataPath : String, data: Object) {
      info(s"Handling data change of topic $topicStr")
      try
      {
        configSyncEx(topicStr, dstZkUtils.getAllTopics().toSet)
      }
      catch
      {
        // configSyncEx already turns exceptions into false; this catch also covers failures from
        // reading the destination topic list and non-Exception throwables.
        case e : Throwable => error(s"Failed to handle data change of $dataPath", e)
      }
    }

    @throws(classOf[Exception])
    def handleDataDeleted(dataPath : String) {
      // deletion of the topic node is not handled here
    }
  }
}
