/*
 * Runs a watchdog loop that watches a Kafka broker process on this host and kills and restarts it
 * when it looks unhealthy. main parses the options and loads the broker's server config. Each
 * round it opens a ZooKeeper connection and runs three checks in order: whether this broker's
 * advertised endpoints are registered, whether a partition that lists this broker in its ISR has
 * no leader, and whether the broker answers a metadata request. Each check looks up the broker pid
 * through ps and keeps its own count of consecutive failures. It only kills and restarts the
 * broker once that count reaches the times option, and all three counts belong to the pid kept in
 * curCheckPid.
 */
package kafka.tools

import java.io.IOException
import java.net.{InetAddress, SocketTimeoutException}

import joptsimple.OptionParser
import kafka.api.LeaderAndIsr
import kafka.cluster.EndPoint
import kafka.common.BrokerEndPointNotAvailableException
import kafka.server.KafkaConfig
import kafka.utils._
import kafka.utils.NetworkClientBlockingOps._
import org.apache.kafka.clients._
import org.apache.kafka.common.Node
import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.network._
import org.apache.kafka.common.requests.{MetadataRequest, MetadataResponse}
import org.apache.kafka.common.security.JaasUtils
import org.apache.kafka.common.utils.{Shell, Time, Utils}

import scala.collection.JavaConverters._

// 检测kafka server是否可以的工具
object ServerStatusChecker extends Logging {
  /**
   * Shared by all three checks. A new pid seen by any check resets the counters of all three.
   */
  var curCheckPid: Long = -1
  /**
   * The consecutive failure counts of brokerIdsCheck, topicISRCheck and brokerMetadataCheck, in
   * that order; a passing round of a check sets its own count back to zero.
   */
  var curCheckTimes: Int = 0
  var curIsrCheckTimes: Int = 0
  var curMetadataCheckTimes: Int = 0
  /**
   * main sets both from the command line before the loop starts; each stays null when its option
   * is absent.
   */
  private var kafkaShellPath: String = null
  private var kafkaShellArgs: String = null

  /**
   * Upper bound in milliseconds that brokerMetadataCheck waits for the connection to become ready.
   */
  val socketTimeoutMs = 5000L
  val time = Time.SYSTEM

  // 得到kafka的进程号
  def get_kafka_pid(): Long = {
    try {
      // The pipeline prints the first column, the pid, of every java process line that contains
      // kafka.Kafka. If more than one line matches, toLong throws, and the catch returns -1 just
      // as for empty output.
      val result : String =  Shell.execCommand("/bin/sh",
        "-c",
        "ps x | grep -i 'kafka\\.Kafka' | grep java | grep -v grep | awk '{print $1}'").trim()
      if (result.length() > 0) {
        result.toLong
      } else {
        -1
      }
    } catch {
      case e: Throwable => {
        error("Exception when checking the server process id .", e)
      }
        -1
    }
  }

  // 杀掉kafka的进程
  def kill_kafka(): Unit = {
    try {
      // Sends kill -9 to every pid the same pipeline finds, so the broker gets no clean shutdown.
      // A failing command is only logged.
      Shell.execCommand("/bin/sh",
        "-c",
        "ps x | grep -i 'kafka\\.Kafka' | grep java | grep -v grep | awk '{print $1}' | xargs kill -9 ")
    } catch {
      case e: Throwable => {
        error("Exception when killing the server process .", e)
      }
    }
  }

  // 重启kafka的进程
  def restart_kafka()  = {
    try {
      // This does nothing unless kafka.shell.path was given. kafkaShellArgs, when given, is passed
      // as one single argument and is not split on spaces.
      if (kafkaShellPath != null) {
        Shell.execCommand(kafkaShellPath +: Option(kafkaShellArgs).toSeq: _*)
      }
    } catch {
      case e: Throwable => {
        error("Exception when restarting the server process .", e)
      }
    }
  }

  // 创建一个NetworkClient，用来连接到broker
  def createNetworkClient(brokerConfig: KafkaConfig): NetworkClient = {
    // Builds a new Metrics, selector and client on every call, and the caller closes the client
    // when it is done. For broker id 3 the client id is "server-checker3".
    val metrics = new Metrics(time)
    val clientId = "server-checker" + brokerConfig.brokerId.toString
    // Uses the inter-broker security protocol and SASL settings, so the checker connects the way
    // another broker would.
    val channelBuilder = ChannelBuilders.clientChannelBuilder(
      brokerConfig.interBrokerSecurityProtocol,
      LoginType.SERVER,
      brokerConfig.values,
      brokerConfig.saslMechanismInterBrokerProtocol,
      brokerConfig.saslInterBrokerHandshakeRequestEnable)

    val selector = new Selector(
      NetworkReceive.UNLIMITED,
      brokerConfig.connectionsMaxIdleMs,
      metrics,
      time,
      "server-checker",
      Map("broker-id" -> brokerConfig.brokerId.toString).asJava,
      false,
      channelBuilder)
    // ManualMetadataUpdater means the client never fetches cluster metadata on its own, because
    // the target node is passed in directly. At most one request is in flight, with a reconnect
    // backoff of 0 ms.
    new NetworkClient(
      selector,
      new ManualMetadataUpdater(),
      clientId,
      1,
      0L,
      Selectable.USE_DEFAULT_BUFFER_SIZE,
      brokerConfig.replicaSocketReceiveBufferBytes,
      brokerConfig.requestTimeoutMs,
      time,
      false)
  }

  // 检测BrokerId是否在zookeeper中存在
  def brokerIdsCheck(srcZkUtils: ZkUtils, listeners: Seq[EndPoint], checkTimes: Int): Unit = {
    // 首先得到kafka的进程号
    val curPid = get_kafka_pid()
    // With no process there is nothing to kill. The method resets the pid and this check's count
    // and returns without counting a failure.
    if (curPid < 0) {
      info("Kafka server is not running, wait for monitor to pull up.")
      curCheckPid = -1
      curCheckTimes = 0
      return
    }

    // A new pid resets all three counts, so failures seen against an earlier process never count
    // toward restarting the new one.
    if (curCheckPid != curPid) {
      curCheckPid = curPid
      curCheckTimes = 0
      curIsrCheckTimes = 0
      curMetadataCheckTimes = 0
    }

    // 查看brokerid是否存在
    var isExist  : Boolean =  false
    // Matches on host and port rather than broker id. One registered broker with an endpoint for
    // any listener name at the same host and port is enough to pass.
    val brokers = srcZkUtils.getAllBrokersInCluster()
    brokers.foreach(broker => {
      listeners.foreach(endPoint => {
        try {
          val curEndPoint = broker.getBrokerEndPoint(endPoint.listenerName)
          if (endPoint.host == curEndPoint.host && endPoint.port == curEndPoint.port) {
            isExist = true
          }
        } catch {
          // A registered broker that has no endpoint for this listener name is skipped.
          case _ : BrokerEndPointNotAvailableException => {
            None
          }
        }
      })
    })

    // 如果brokerid存在，重置curCheckTimes；如果不存在，需要累计到一定次数，杀死当前进程，重新启动
    if (isExist) {
      info("Kafka server is running well, pid: " + curCheckPid)
      curCheckTimes = 0
    } else {
      // With times=6, the sixth consecutive round without a match triggers the kill and restart.
      curCheckTimes = curCheckTimes + 1
      warn("Kafka server process is running but broker ids not exists, check time: " + curCheckTimes)
      if (curCheckTimes >= checkTimes) {
          warn("Kafka server process is running but broker ids not exists, max check time %d is reached, start to kill kafka, pid %d".format(curCheckTimes, curCheckPid))
          kill_kafka()
          restart_kafka()
          // Clearing the pid makes the next round treat whatever process it finds as new, which
          // resets all three counts.
          curCheckPid = -1;
          curCheckTimes = 0
      }
    }
  }

  // 遍历所有的topic和他们的partition，查看是否存在ISR列表中有本机，但是没有leader的partition，正常应该不存在，
  // 如果存在，需要累计到一定次数杀死当前进程，重启kafka
  def topicISRCheck(srcZkUtils: ZkUtils, brokerID : Int, checkTimes: Int): Unit = {
    // 首先得到kafka的进程号
    val curPid = get_kafka_pid()
    if (curPid < 0) {
      info("Kafka server is not running, wait for monitor to pull up.")
      curCheckPid = -1
      curIsrCheckTimes = 0
      return
    }
    if (curCheckPid != curPid) {
      curCheckPid = curPid
      curCheckTimes = 0
      curIsrCheckTimes = 0
      curMetadataCheckTimes = 0
    }

    var isNoLeaderExist = false
    // Reads the leader and ISR state of every partition from ZooKeeper one at a time, so the cost
    // grows with the partition count.
    val allPartitions = srcZkUtils.getAllPartitions()

    allPartitions.foreach(topicAndPartition => {
      srcZkUtils.getLeaderAndIsrForPartition(topicAndPartition.topic, topicAndPartition.partition) match {
        case Some(leaderAndIsr) => {
          // A partition without a leader is only flagged when this broker is still listed in its
          // ISR.
          if (leaderAndIsr.leader == LeaderAndIsr.NoLeader && leaderAndIsr.isr.contains(brokerID)){
            isNoLeaderExist = true
          }
        }
        // Partitions that have no leader and ISR state in ZooKeeper do not count either way.
        case None => // nothing
      }

    })

    if (isNoLeaderExist) {
      // Counts rounds, not partitions: one leaderless partition or many add one each round.
      curIsrCheckTimes = curIsrCheckTimes + 1
      warn("Kafka server process is running but some topics has no leader and ISR is this kafka, check time: " + curIsrCheckTimes)
      if (curIsrCheckTimes >= checkTimes) {
        warn("Kafka server process is running but some topics has no leader and ISR is this kafka, max check time %d is reached, start to kill kafka, pid %d".format(curIsrCheckTimes, curCheckPid))
        kill_kafka()
        restart_kafka()
        curCheckPid = -1;
        curIsrCheckTimes = 0
      }
    } else {
      info("All kafka topics are running well, pid: " + curCheckPid)
      curIsrCheckTimes = 0
    }
  }

  // 拿到需要连接的broker的节点
  private def getInterEndPoint(brokerConfig: KafkaConfig, listeners: Seq[EndPoint]): Node = {
    // The return inside the foreach closure is a non-local return that leaves the method with the
    // first listener whose name matches the inter-broker security protocol's name. If none
    // matches, the exception is caught by brokerMetadataCheck's Throwable case and only logged.
    listeners.foreach(endPoint =>
      if (ListenerName.forSecurityProtocol(brokerConfig.interBrokerSecurityProtocol) == endPoint.listenerName)
        return new Node(brokerConfig.brokerId, endPoint.host, endPoint.port)
    )

    throw new Exception("Not found broker node for inter broker security protocol" + brokerConfig.interBrokerSecurityProtocol)
  }

  // 向broker发送metadata请求，查看是否能够成功，不能成功需要累计一定的次数之后杀死当前进程，重启kafka
  def brokerMetadataCheck(brokerConfig: KafkaConfig, listeners: Seq[EndPoint], checkTimes: Int): Unit = {
    // 首先得到kafka的进程号
    val curPid = get_kafka_pid()
    if (curPid < 0) {
      info("Kafka server is not running, wait for monitor to pull up.")
      curCheckPid = -1
      curMetadataCheckTimes = 0
      return
    }
    if (curCheckPid != curPid) {
      curCheckPid = curPid
      curCheckTimes = 0
      curIsrCheckTimes = 0
      curMetadataCheckTimes = 0
    }

    var networkClient : NetworkClient = null
    var isConnectToNode = false
    try {
      networkClient = createNetworkClient(brokerConfig)
      val brokerNode = getInterEndPoint(brokerConfig, listeners)
      // A failed connect throws SocketTimeoutException, an IOException, while isConnectToNode is
      // still false. So connection failures are never counted toward a restart.
      if (!networkClient.blockingReady(brokerNode, socketTimeoutMs)(time))
        throw new SocketTimeoutException(s"Failed to connect within $socketTimeoutMs ms")
      else {
        isConnectToNode = true
        val request = MetadataRequest.Builder.allTopics()
        val clientRequest = networkClient.newClientRequest(brokerNode.id.toString, request,
          time.milliseconds(), true)
        // The response content is not used; only a full round trip matters, and it resets the
        // count.
        val response = networkClient.blockingSendAndReceive(clientRequest)(time).responseBody.asInstanceOf[MetadataResponse]
        curMetadataCheckTimes = 0
        info("Kafka metadata response sucessfully, pid: " + curCheckPid)
      }
    } catch {
      // Only I/O errors after the connection became ready count toward a restart.
      case e: IOException => {
        if (isConnectToNode) {
          curMetadataCheckTimes = curMetadataCheckTimes + 1
          warn("Kafka metadata response has error, check time: " + curMetadataCheckTimes)
          if (curMetadataCheckTimes >= checkTimes) {
            warn("Kafka metadata response has error, max check time %d is reached, start to kill kafka, pid %d".format(curMetadataCheckTimes, curCheckPid))
            kill_kafka()
            restart_kafka()
            curCheckPid = -1;
            curMetadataCheckTimes = 0
          }
        }
      }
      case e: Throwable =>  {
        // The client is closed and set to null here so that the finally block does not close it
        // again.
        if (networkClient != null) {
          networkClient.close()
          networkClient = null
        }
        error("Exception when getting broker metadata server check status .", e)
      }
    } finally {
      if (networkClient != null)
        networkClient.close()
    }
  }

  def main(args: Array[String]): Unit = {
    info("Starting kafka server status checker.")

    try {
      val parser = new OptionParser
      // Defaults are 30000 ms between rounds and 6 consecutive failures. With these, a check that
      // keeps failing restarts the broker on its sixth round.
      val checkIntervalOpt = parser.accepts("interval.ms", "The frequency of server status check.")
        .withRequiredArg()
        .describedAs("The frequency of server status check")
        .ofType(classOf[java.lang.Integer])
        .defaultsTo(1000 * 30)

      val checkTimesOpt = parser.accepts("times", "The frequency of server status check times.")
        .withRequiredArg()
        .describedAs("The frequency of server status check")
        .ofType(classOf[java.lang.Integer])
        .defaultsTo(6)

      val serverConfigOpt = parser.accepts("server.config", "The server config file path and file name.")
        .withRequiredArg()
        .describedAs("Server config file")
        .ofType(classOf[String])

      val kafkaShellPathOpt = parser.accepts("kafka.shell.path", "The kafka start shell path.")
        .withRequiredArg()
        .describedAs("Kafka start shell file path")
        .ofType(classOf[String])

      val kafkaShellArgsOpt = parser.accepts("kafka.shell.args", "The kafka start shell args.")
        .withRequiredArg()
        .describedAs("Kafka start shell args")
        .ofType(classOf[String])

      val helpOpt = parser.accepts("help", "Print this message.")

      val options = parser.parse(args : _*)

      if (options.has(helpOpt)) {
        parser.printHelpOn(System.out)
        System.exit(0)
      }

      if (!options.has(serverConfigOpt)) {
        error("server config must be specified.")
        System.exit(1)
      }

      val checkInterval = options.valueOf(checkIntervalOpt).intValue()
      val checkTimes = options.valueOf(checkTimesOpt).intValue()
      // Zero or negative values are rejected, because a zero count would restart on the first
      // failure and a zero interval would loop without pausing.
      if (checkInterval <= 0 || checkTimes <= 0) {
        error("interval.ms and times must be positive.")
        System.exit(1)
      }

      val serverProps = Utils.loadProps(options.valueOf(serverConfigOpt))
      val kafkaConfig = KafkaConfig.fromProps(serverProps)
      val zkConnect = kafkaConfig.zkConnect
      val srcZkSessionTimeout = kafkaConfig.zkSessionTimeoutMs
      val srcZkConnectionTimeout = kafkaConfig.zkConnectionTimeoutMs

      // Endpoints are taken from the advertised listeners. Port 0 is rejected, and a blank host is
      // replaced by this machine's canonical host name, so that brokerIdsCheck compares against a
      // concrete host.
      val listeners = kafkaConfig.advertisedListeners.map {endpoint =>
        if (endpoint.port == 0) {
          throw new Exception("end point port is 0, must be specified.")
        }
        if (endpoint.host == null || endpoint.host.trim.isEmpty)
          new EndPoint(InetAddress.getLocalHost.getCanonicalHostName, endpoint.port, endpoint.listenerName, endpoint.securityProtocol)
        else
          endpoint
      }

      // Stored on the object so that restart_kafka can read them from any of the checks.
      kafkaShellPath = options.valueOf(kafkaShellPathOpt)
      kafkaShellArgs = options.valueOf(kafkaShellArgsOpt)

      info("Start to check broker: " + listeners)

      while (true) {
        var srcZkUtils : ZkUtils = null
        try {
          // A fresh ZooKeeper connection is opened and closed every round, not kept across rounds.
          srcZkUtils = ZkUtils(zkConnect,
            srcZkSessionTimeout,
            srcZkConnectionTimeout,
            JaasUtils.isZkSecurityEnabled())

          brokerIdsCheck(srcZkUtils, listeners, checkTimes)

          topicISRCheck(srcZkUtils, kafkaConfig.brokerId, checkTimes)

          brokerMetadataCheck(kafkaConfig, listeners, checkTimes)

          // Setting the reference to null after closing stops the catch block from closing it a
          // second time if the sleep throws.
          srcZkUtils.close()
          srcZkUtils = null
          Thread.sleep(checkInterval)
        } catch {
          case e: Throwable =>  {
            if (srcZkUtils != null) {
              srcZkUtils.close()
            }
            error("Exception when checking server status .", e)
            // The failure path also sleeps, so repeated errors still wait one interval between
            // rounds.
            Thread.sleep(checkInterval)
          }
        }
      }

    } catch {
      case e: Throwable =>
        // Failures before the loop starts, such as a bad config file or option, end the process
        // with exit code 1.
        error("Exception when starting server status checker.", e)
        System.exit(1)
    }

  }
}
