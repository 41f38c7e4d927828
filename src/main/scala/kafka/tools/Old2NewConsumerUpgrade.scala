/*
 * Copies the consumer offsets that old consumers kept in ZooKeeper under /consumers into the Kafka
 * cluster's own offset store. Both entry points build a Config and hand it to old2NewUpgrade,
 * which holds one OldZkGroup and its ZooKeeper client for the whole run and closes it at the end.
 * In mark mode it takes one unmarked group at a time, reads its topics and per-partition offsets,
 * drops partitions the cluster no longer has, commits the rest through SynConsumer and then writes
 * the group's upgrade node. In batch mode it moves no offsets and instead deletes every upgrade
 * node and a global tag path.
 */
package kafka.tools

import java.util.Properties

import joptsimple._
import kafka.utils.{CommandLineUtils, Logging, ZkUtils}
import org.apache.kafka.clients.consumer.{KafkaConsumer, OffsetAndMetadata}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.protocol.SecurityProtocol
import org.apache.kafka.common.security.JaasUtils
import org.apache.kafka.common.utils.Utils

import scala.collection.{Map, mutable}

/**
  * 通过ZK上注册的consumer实例信息和offset信息将offset提交给broker
  * 1.通过zk获取group
  * 2.通过group获取topic列表
  * 3.通过topic列表获取offset列表
  *
  */
object Old2NewConsumerUpgrade extends Logging {
  /**
   * Building Config here can end the process: no arguments, --help or a missing --zookeeper all
   * exit before old2NewUpgrade runs.
   */
  def main(args: Array[String]): Unit = {

    val conf = new Config(args)
    old2NewUpgrade(conf)

  }

  /**
    * 提供给外部启动一些的入口方法
    *
    * @param zkUrl         就的consumer保存的offset的zk地址
    * @param consumerProps 新的consumer的一些配置信息参数 可覆盖部分配置
    */
  def upgradeConsumer(zkUrl: String, consumerProps: Properties): Unit = {
    if (zkUrl == null) throw new IllegalArgumentException("zookeeper config is needed.")
    // The secondary constructor passes only --zookeeper, so user.action falls back to mark and
    // both timeouts to 30000 ms.
    val config = new Config(zkUrl, consumerProps)
    old2NewUpgrade(config)
  }

  /**
    * 迁移旧版本生成的消费位移至新版本的consumer集群中
    *
    * @param conf 一些必要的配置
    */
  private def old2NewUpgrade(conf: Config) = {
    val oldZkGroup = new OldZkGroup(conf)
    try {
      info(s"Starting upgrade from old to new consumer")
      // Config rejects anything but mark or batch, so this branch is the mark mode that moves
      // offsets.
      if (conf.userAction != "batch") {
        // Taken once before the loop; it is the set of partitions that still exist, used below to
        // discard offsets of deleted topics or partitions.
        val topicPartitions = oldZkGroup.getZkUtils().getAllPartitions().map(tp => new TopicPartition(tp.topic, tp.partition))
        // Groups that threw or could not be marked are passed to fetchGroup so it does not return
        // them again; without this, a failing group would be picked forever.
        val failedGroups = mutable.Set[String]()
        var group = oldZkGroup.fetchGroup(skipped = failedGroups)
        // The loop ends only when fetchGroup returns null; in mark mode, creating the group's
        // upgrade node, or failing, is what drops it from the next fetchGroup result.
        while (group != null) {
          info(s"Processing group[$group]")
          try {
            //3)连接Zookeeper获取其消费过的Topic，即：/consumers/${group}/offsets目录下的所有子目录
            val topics = oldZkGroup.fetchTopics(group)
            topics.foreach(topic => {
              info(s"Processing group[$group] topic[$topic]")
              //4)对于每个Topic，获取其每个Partition的Offset，即：/consumers/${group}/offsets/${topic}对应目录下的所有子目录
              val consumedTps = oldZkGroup.fetchTopicPartitions(group, topic)
              //过滤已经删除的
              val tp = consumedTps.filter(tpOffset => scala.collection.JavaConversions.setAsJavaSet(topicPartitions).contains(tpOffset._1))
              // Logs the partitions that were dropped; the message is written even when that set
              // is empty.
              info(s"topic partitions is ignored, because they do not exist now on kafka broker, ${consumedTps.keySet -- tp.keySet}")
              //5)将Offset通过KafkaConsumer.commitSync()接口，保存到Kafka. 使用新版本的kafka-client提交消费offset到新集群中
              val sycConsumer = new SynConsumer(conf, oldZkGroup)
              val result = sycConsumer.synOffset(group, topic, tp)
              // synOffset returns true or throws, so a failed commit reaches the catch below and
              // the group is skipped rather than marked.
              if (result) info(s"Success finish processed group[$group] topic[$topic]")
              sycConsumer.showOffset(group, topic, tp)
            })
            if (conf.userAction == "mark") {
              info("marking upgrade")
              // The group name is used both as the node value and to build the path; a false
              // result keeps the group from being offered again.
              val isMark = oldZkGroup.markGroupUpgrade(group, group)
              if (isMark) info(s"Success mark group=${group} successing finish") else failedGroups += group
            }
          } catch {
            // A failure in one topic abandons the group's remaining topics; offsets already
            // committed for earlier topics stay committed, but the group is not marked.
            case e: Exception => error(s"Deal group[$group] occure error[${e.getMessage}]")
              failedGroups += group
          }
          // /consumers is listed again on every pass, and the first eligible group in that list is
          // the one processed next.
          group = oldZkGroup.fetchGroup(skipped = failedGroups)
        }
      }
      else {
        oldZkGroup.deleteAllMarkGroup()
        info(s"Success delete all groups's mark")
      }
      info(s"Finish upgrade from old to new consumer")
    } catch {
      case e: Exception => error(s"An upgrade error occurred,msg=${e.getMessage}")
        throw e
    } finally {
      oldZkGroup.close()
    }

  }

  //fetch groups and topics from zk
  class OldZkGroup(val conf: Config) {
    val groupPath = "/consumers"
    /**
     * Created eagerly, and it is the only client that close() shuts down.
     */
    var zkUtils = ZkUtils(conf.zkUrl,
      conf.zkSessionTimeout,
      conf.zkConnectionTimeout,
      JaasUtils.isZkSecurityEnabled())

    /**
     * With flag true this returns groups without an upgrade node, and with false the groups that
     * have one; unlike fetchGroup, it does not require an offsets node.
     */
    def fetchGroups(flag: Boolean = true): Seq[String] = {
      getZkUtils().getChildren(groupPath).filter(x => if (flag) !getZkUtils().pathExists(s"${groupPath}/${x}/upgrade") else getZkUtils().pathExists(s"${groupPath}/${x}/upgrade"))
    }

    def fetchGroup(flag: Boolean = true, skipped: scala.collection.Set[String] = Set.empty): String = {
      try {
        // Keeps groups that have committed offsets but no upgrade node and are not skipped; head
        // throws on an empty list, and any such exception becomes null.
        getZkUtils().getChildren(groupPath)
          .filter(x => !skipped.contains(x) && !getZkUtils().pathExists(s"${groupPath}/${x}/upgrade") && getZkUtils().pathExists(s"${groupPath}/${x}/offsets"))
          .head
      }
      catch {
        case e: Exception => null
      }
    }

    def fetchTopics(groupId: String): Seq[String] = getZkUtils().getChildren(s"/consumers/${groupId}/offsets")

    /**
     * Each child of the topic node is a partition number whose data is the offset as text; for
     * example child 3 holding "42" becomes TopicPartition(topic, 3) -> offset 42 with empty
     * metadata. A non-numeric name or value throws NumberFormatException, which fails the whole
     * group.
     */
    def fetchTopicPartitions(groupId: String, topic: String): Map[TopicPartition, OffsetAndMetadata] = {
      val parts = new mutable.HashMap[TopicPartition, OffsetAndMetadata]()
      getZkUtils().getChildren(s"/consumers/${groupId}/offsets/${topic}").map(part => {
        val path = s"/consumers/${groupId}/offsets/${topic}/${part}"
        val offset = new OffsetAndMetadata(getZkUtils().readData(path)._1.toLong, "")
        val tp = new TopicPartition(topic, part.toInt)
        parts.put(tp, offset)
      })
      parts
    }

    def markGroupUpgrade(markValue: String, groupId: String): Boolean = {
      try {
        getZkUtils().createPersistentPath(s"/consumers/${groupId}/upgrade", markValue)
        true
      } catch {
        // Errors are turned into false rather than thrown, so the caller decides what happens to
        // the group.
        case e: Exception => error(s"Tag upgrade status error,msg=${e.getMessage}")
          false
      }
    }

    /**
     * Removes only the group's upgrade node, leaving its offsets in place, and returns true
     * whenever the delete does not throw.
     */
    def deleteGroup(group: String): Boolean = {
      debug(s"Start delete /consumers/$group")
      getZkUtils().deletePathRecursive(s"/consumers/${group}/upgrade")
      debug(s"Success delete /consumers/$group/upgrade")
      true
    }

    /**
     * Per-group marks are removed first, then the global tag.
     */
    def deleteAllMarkGroup(): Unit = {
      val groups = fetchGroups(false)
      groups.foreach(deleteGroup(_))
      deleteUpgradedTag()
    }

    def deleteUpgradedTag(): Unit = {
      // Keeps only the text before the first slash, dropping any chroot, so the tag is looked up
      // at the ensemble root; "zk1:2181,zk2:2181/kafka" becomes "zk1:2181,zk2:2181".
      val zkUrl = conf.zkUrl.split("/")(0)
      val upgradedPath = "/dms/consumers_upgraded"
      var globalZkUtils: ZkUtils = null
      try {
        // A separate, short-lived client that the finally block closes even when the delete fails.
        globalZkUtils = ZkUtils(zkUrl,
          conf.zkSessionTimeout,
          conf.zkConnectionTimeout,
          JaasUtils.isZkSecurityEnabled())
        if (globalZkUtils.pathExists(upgradedPath))
          globalZkUtils.deletePathRecursive(upgradedPath)
      } finally {
        if (globalZkUtils != null)
          globalZkUtils.close()
      }
    }

    def getBrokerUrls(): String = {
      // Takes each registered broker's endpoint for the SSL listener name and joins them as
      // host:port,host:port for bootstrap.servers.
      getZkUtils().getAllBrokersInCluster().map(item => {
        val broker = item.getBrokerEndPoint(ListenerName.forSecurityProtocol(SecurityProtocol.SSL))
        s"${broker.host}:${broker.port}"
      }).mkString(",")
    }

    /**
     * The fallback client is not stored in zkUtils, so close() never shuts it down.
     */
    def getZkUtils(): ZkUtils = {
      if (zkUtils != null)
        zkUtils
      else
        ZkUtils(conf.zkUrl,
          conf.zkSessionTimeout,
          conf.zkConnectionTimeout,
          JaasUtils.isZkSecurityEnabled())
    }

    def close() = {
      if (zkUtils != null) zkUtils.close()
    }
  }

  class Config(args: Array[String]) {
    val parser = new OptionParser
    val helpOpt = parser.accepts("help", "Print this message.")
    val zkConnectOpt = parser.accepts("zookeeper", "REQUIRED: The connection string for the zookeeper connection in the form host:port. " +
      "Multiple URLS can be given to allow fail-over.")
      .withRequiredArg
      .describedAs("urls")
      .ofType(classOf[String])
    val zkSessionTimeoutOpt = parser.accepts("zksession.timeout.ms", "zooKeeper session timeout.")
      .withRequiredArg()
      .describedAs("Session timeout of source zooKeeper")
      .ofType(classOf[Integer])
      .defaultsTo(30000)
    val zkConnectionTimeoutOpt = parser.accepts("zkconnection.timeout.ms", "zooKeeper connection timeout.")
      .withRequiredArg()
      .describedAs("Connection timeout of source zooKeeper")
      .ofType(classOf[Integer])
      .defaultsTo(30000)
    val consumerConfigOpt = parser.accepts("consumer.config", "New Consumer config properties file.")
      .withRequiredArg
      .describedAs("config file")
      .ofType(classOf[String])
    val userActionOpt = parser.accepts("user.action", "When upgrading, deal the old consumer record. The values are mark,batch.")
      .withRequiredArg
      .describedAs("When upgrading, the selection of old metadata is handled.")
      .ofType(classOf[String])
      .defaultsTo("mark")

    // With no arguments at all, usage is printed and the process exits before parsing.
    if (args.length == 0) CommandLineUtils.printUsageAndDie(parser, "The Old2NewConsumerUpgrade is a tool that The old consumer generated consumer records into support for new consumer.")
    val options = tryParse(parser, args)

    if (options.has(helpOpt)) {
      parser.printHelpOn(System.out)
      System.exit(0)
    }

    CommandLineUtils.checkRequiredArgs(parser, options, zkConnectOpt)
    val consumerProps = if (options.has(consumerConfigOpt))
      Utils.loadProps(options.valueOf(consumerConfigOpt))
    else
      new Properties()
    // Set after the file is loaded, so these override any deserializers it names.
    consumerProps.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer")
    consumerProps.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer")
    val zkUrl = options.valueOf(zkConnectOpt)
    val zkSessionTimeout = options.valueOf(zkSessionTimeoutOpt)
    val zkConnectionTimeout = options.valueOf(zkConnectionTimeoutOpt)
    val userAction = options.valueOf(userActionOpt)
    // Validated after parsing, so a bad value stops construction with an exception and not a usage
    // message.
    if (!(userAction.equals("mark") || userAction.equals("batch"))) throw new RuntimeException("Invalid user.action option")

    /**
     * Caller properties are copied in after the deserializer defaults, so they win on any shared
     * key; a null props keeps only the defaults.
     */
    def this(zk: String, props: Properties) {
      this(Array("--zookeeper", zk))
      if (props != null) (consumerProps: java.util.Hashtable[Object, Object]).putAll(props)
    }

    def tryParse(parser: OptionParser, args: Array[String]) = {
      try
        parser.parse(args: _*)
      catch {
        case e: OptionException => {
          Utils.croak(e.getMessage)
          null
        }
      }
    }
  }

  class SynConsumer(val conf: Config, val oldZk: OldZkGroup) {
    /**
     * Writes group.id and bootstrap.servers into the Config's shared consumerProps, overwriting
     * the values from the previous group, then assigns the partitions and commits exactly the
     * ZooKeeper offsets. Any exception propagates after the consumer is closed; otherwise the
     * result is true.
     */
    def synOffset(groupId: String, topic: String, tps: Map[TopicPartition, OffsetAndMetadata]) = {
      val props = conf.consumerProps
      props.setProperty("group.id", groupId)
      props.setProperty("bootstrap.servers", oldZk.getBrokerUrls())
      val newConsumer = new KafkaConsumer(props)
      try {
        newConsumer.assign(scala.collection.JavaConversions.setAsJavaSet(tps.keySet))
        newConsumer.commitSync(scala.collection.JavaConversions.mapAsJavaMap(tps))
      } finally {
        newConsumer.close()
      }
      true
    }

    /**
     * Reads back each partition's committed offset for the group and logs it beside the old value;
     * committed() returns null for a partition with no committed offset, and that
     * NullPointerException, like any other error, is only logged.
     */
    def showOffset(group: String, topic: String, tps: Map[TopicPartition, OffsetAndMetadata]) = {
      val props = conf.consumerProps
      props.setProperty("group.id", group)
      props.setProperty("bootstrap.servers", oldZk.getBrokerUrls())
      val newConsumer = new KafkaConsumer(props)
      try {
        newConsumer.subscribe(scala.collection.JavaConversions.seqAsJavaList(List(topic)))
        tps.foreach(f => {
          info(s"group[${group}] topic[${topic}] partition[${f._1.partition()}]  old offset[${f._2.offset()}] new consumer offset[${newConsumer.committed(f._1).offset()}]")
        })
      } catch {
        case e: Exception =>
          error(s"Syn group=${group},topic=${topic},occur error=${e.getMessage}")
      } finally {
        newConsumer.close()
      }
    }
  }

}
