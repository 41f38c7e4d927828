/*
 * Runs the ClusterBackup tool in its own JVM between two local clusters and checks the result on
 * the destination. It covers mirroring with the new and old consumer, offsets committed for group
 * __cluster_backup, resending after failed sends, topic config sync, loss of a source topic,
 * offset sync and option errors. The companion object starts both clusters once per class and
 * holds helpers to write properties files, produce, read whole partitions, poll conditions, and
 * start or stop the tool. Every started process goes into a shared buffer so the per-case cleanup
 * can kill any still running.
 */
package kafka.tools

import java.io.{File, PrintWriter}
import java.util.Properties

import kafka.LocalCluster
import kafka.admin.AdminUtils
import kafka.server.ConfigType
import kafka.utils.ZkUtils
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.TopicPartition
import org.junit.Assert._
import org.junit.{After, AfterClass, BeforeClass, Test}

import scala.collection.JavaConverters._

object ClusterBackupTest {
  val source = new LocalCluster("backup-source", 22186, 29102, 29103)
  val destination = new LocalCluster("backup-destination", 22187, 29104, 29105)
  @BeforeClass def start(): Unit = { source.run("start"); destination.run("start") }
  @AfterClass def stop(): Unit = { source.run("stop"); destination.run("stop") }

  /**
   * Files land under target, and the path is returned for use as a tool argument.
   */
  def properties(name: String, lines: String*): String = {
    val file = new File(s"target/$name.properties")
    val writer = new PrintWriter(file)
    try lines.foreach(writer.println) finally writer.close()
    file.getPath
  }

  def produce(cluster: LocalCluster, topic: String, partition: Int, values: Seq[String]): Unit = {
    val props = new Properties()
    props.put("bootstrap.servers", cluster.bootstrap)
    props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer")
    props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer")
    val producer = new KafkaProducer[String, String](props)
    // Each send waits for its acknowledgement, so values arrive in order with key "k" plus the
    // value, which later comparisons rely on.
    try values.foreach(v => producer.send(new ProducerRecord(topic, partition, "k" + v, v)).get())
    finally producer.close()
  }

  /** (key, value) of every message of a partition, in offset order */
  def messages(cluster: LocalCluster, topic: String, partition: Int): Seq[(String, String)] = {
    val props = new Properties()
    props.put("bootstrap.servers", cluster.bootstrap)
    props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer")
    props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer")
    val consumer = new KafkaConsumer[String, String](props)
    try {
      val tp = new TopicPartition(topic, partition)
      consumer.assign(Seq(tp).asJava)
      consumer.seekToBeginning(Seq(tp).asJava)
      // The end offset is taken once, so reading stops at the messages present at the call,
      // polling 500 ms at a time.
      val end = consumer.endOffsets(Seq(tp).asJava).get(tp)
      val result = Seq.newBuilder[(String, String)]
      while (consumer.position(tp) < end) consumer.poll(500).asScala.foreach(r => result += r.key -> r.value)
      result.result()
    } finally consumer.close()
  }

  /**
   * Polls every 500 ms, and the description names the condition in the failure message.
   */
  def waitFor(what: String, seconds: Int)(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis + seconds * 1000L
    while (!condition) {
      assertTrue(s"timed out: $what", System.currentTimeMillis < deadline)
      Thread.sleep(500)
    }
  }

  val started = scala.collection.mutable.Buffer[Process]()

  /** ClusterBackup in its own JVM from source to destination; its output goes to target/<log>.log */
  def backup(log: String, args: String*): (Process, File) = {
    val logFile = new File(s"target/$log.log")
    // The producer writes to the destination, and a metadata age of 1000 ms makes it refresh
    // topics and partitions created by config sync within about a second.
    val process = LocalCluster.tool("kafka.tools.ClusterBackup", Seq("--src.zkconnect", source.zkConnect,
      "--dst.zkconnect", destination.zkConnect, "--producer.config",
      properties("backup-producer", "bootstrap.servers=" + destination.bootstrap, "metadata.max.age.ms=1000")) ++ args: _*)
      .redirectOutput(logFile).start()
    started += process
    (process, logFile)
  }

  def stopBackup(process: Process, log: File): String = {
    process.destroy()
    // destroy sends SIGTERM and a JVM ended that way exits with 143 (128 + 15); the log must then
    // show the clean shutdown line.
    assertEquals(143, process.waitFor())
    val output = new String(java.nio.file.Files.readAllBytes(log.toPath), "UTF-8")
    assertTrue(output, output.contains("Clean shutdown done."))
    output
  }

  /**
   * The same topic is made on both clusters, and only the destination gets the extra config.
   */
  def createBoth(topic: String, partitions: Int, destinationConfig: Properties = new Properties): Unit =
    Seq(source -> new Properties, destination -> destinationConfig).foreach { case (cluster, config) =>
      val zk = cluster.zkUtils()
      try cluster.createTopic(zk, topic, partitions, config) finally zk.close()
    }
}

class ClusterBackupTest {
  import ClusterBackupTest._

  /**
   * destroyForcibly takes no action on processes that have already exited.
   */
  @After def destroyBackups(): Unit = started.foreach(_.destroyForcibly())

  private val newConsumerConfig = properties("backup-new-consumer", "bootstrap.servers=" + source.bootstrap)

  @Test
  def newConsumerMirrorsEachPartitionAndRestartsFromCommittedOffsets(): Unit = {
    createBoth("m1", 2)
    createBoth("m2", 1)
    produce(source, "m1", 0, (1 to 5).map(_.toString))
    produce(source, "m1", 1, (6 to 8).map(_.toString))
    produce(source, "m2", 0, Seq("x"))
    val expected = Seq(("m1", 0), ("m1", 1), ("m2", 0))
    // the topic list is trimmed and unquoted
    var (process, log) = backup("backup-new", "--consumer.config", newConsumerConfig, "--new.consumer",
      "--topic", " \"m1\" , m2", "--offset.commit.interval.ms", "500")
    // Comparing whole partitions checks both content and order per partition.
    waitFor("mirrored", 60)(expected.forall { case (t, p) => messages(destination, t, p) == messages(source, t, p) })
    stopBackup(process, log)
    val partitions = expected.map { case (t, p) => new TopicPartition(t, p) }
    // Each committed offset equals the partition's message count, the next offset to read: 5, 3
    // and 1.
    assertEquals(Seq(Some(5L), Some(3L), Some(1L)), source.committed("__cluster_backup", partitions))

    produce(source, "m1", 1, Seq("9"))
    backup("backup-new-restart", "--consumer.config", newConsumerConfig, "--new.consumer", "--topic", "m1,m2") match {
      case (p, l) => process = p; log = l
    }
    // Four messages means only "9" was added, so the restart resumed from the committed offset
    // instead of copying partition 1 again.
    waitFor("restart mirrored", 60)(messages(destination, "m1", 1).size == 4)
    stopBackup(process, log)
    assertEquals(messages(source, "m1", 1), messages(destination, "m1", 1))
    assertEquals(messages(source, "m1", 0), messages(destination, "m1", 0))
  }

  @Test
  def oldConsumerMirrorsAndCommitsToZooKeeper(): Unit = {
    createBoth("o1", 2)
    produce(source, "o1", 0, Seq("a", "b"))
    produce(source, "o1", 1, Seq("c"))
    val (process, log) = backup("backup-old", "--consumer.config",
      properties("backup-old-consumer", "zookeeper.connect=" + source.zkConnect), "--topic", "o1")
    waitFor("mirrored", 60)((0 to 1).forall(p => messages(destination, "o1", p) == messages(source, "o1", p)))
    stopBackup(process, log)
    val zk = source.zkUtils()
    // The old consumer commits to ZooKeeper under the consumers path of __cluster_backup, one
    // count per partition.
    try assertEquals(Seq("2", "1"), (0 to 1).map(p => zk.readData(s"/consumers/__cluster_backup/offsets/o1/$p")._1))
    finally zk.close()
  }

  @Test
  def failedSendSeeksBackPausesAndResumesOnceTheDestinationTakesIt(): Unit = {
    val notEnoughReplicas = new Properties()
    notEnoughReplicas.put("min.insync.replicas", "2")
    // The destination copy requires 2 in-sync replicas, and the case expects sends to fail until
    // that override is removed.
    createBoth("r1", 1, notEnoughReplicas)
    produce(source, "r1", 0, Seq("1", "2", "3"))
    val (process, log) = backup("backup-retry", "--consumer.config", newConsumerConfig, "--new.consumer", "--topic", "r1")
    def output = new String(java.nio.file.Files.readAllBytes(log.toPath), "UTF-8")
    waitFor("seek back", 60)(output.contains("reset commit offset Map(r1-0 -> 0)"))
    assertEquals(Nil, messages(destination, "r1", 0))
    val zk = destination.zkUtils()
    // Replacing the config with an empty one removes the requirement, after which the paused
    // partition resumes and is resent from offset 0.
    try AdminUtils.changeTopicConfig(zk, "r1", new Properties) finally zk.close()
    waitFor("resent", 90)(messages(destination, "r1", 0) == messages(source, "r1", 0))
    assertTrue(stopBackup(process, log).contains("resume to consume topic-partitions Set(r1-0)"))
  }

  @Test
  def configSyncCreatesGrowsShrinksReconfiguresAndDeletesTopics(): Unit = {
    val retention = new Properties()
    retention.put("retention.ms", "3600000")
    val src = source.zkUtils()
    val dst = destination.zkUtils()
    try {
      source.createTopic(src, "c1", 2, retention)
      source.createTopic(src, "c2", 1)
      source.createTopic(src, "c3", 1)
      // c2 has 1 partition on the source but 3 on the destination, and c3 is left out of this
      // tool's --topic list.
      destination.createTopic(dst, "c2", 3)
      // another backup instance of the group backs up c3
      src.createPersistentPath("/clusterbackup/__cluster_backup/other", "c3")
      val consumerConfig = properties("backup-sync-consumer", "bootstrap.servers=" + source.bootstrap, "metadata.max.age.ms=1000")
      val (process, log) = backup("backup-config-sync", "--consumer.config", consumerConfig, "--new.consumer", "--topic", "c1,c2",
        "--config.sync.enable", "true", "--config.sync.interval.seconds", "1", "--offset.commit.interval.ms", "500")
      def partitions(topic: String) = dst.getPartitionsForTopics(Seq(topic)).getOrElse(topic, Nil).size
      def dstConfig(topic: String) = AdminUtils.fetchEntityConfig(dst, ConfigType.Topic, topic)
      // c3, listed only for the other instance, is created as well as c1.
      waitFor("created", 30)(partitions("c1") == 2 && partitions("c3") == 1)
      assertEquals(retention, dstConfig("c1"))
      // The synced partition is placed on broker 0 alone.
      assertEquals(List(0), dst.getReplicasForPartition("c1", 1))
      waitFor("shrink requested", 30)(dst.pathExists(ZkUtils.getDeletePartitionsPath("c2")))
      // Shrinking c2 to the source's single partition asks for partitions 1 and 2 to be deleted.
      assertEquals("""{"version":1,"partitions":[1,2]}""", dst.readData(ZkUtils.getDeletePartitionsPath("c2"))._1)

      AdminUtils.addPartitions(src, "c1", 3)
      waitFor("grown", 30)(partitions("c1") == 3)
      produce(source, "c1", 2, Seq("after"))
      produce(source, "c3", 0, Seq("shared"))
      // Both the partition added on the source and c3 must be mirrored after the syncs.
      waitFor("mirrored after the syncs", 60)(messages(destination, "c1", 2) == Seq("kafter" -> "after") &&
        messages(destination, "c3", 0) == Seq("kshared" -> "shared"))

      retention.put("retention.ms", "7200000")
      AdminUtils.changeTopicConfig(src, "c1", retention)
      waitFor("reconfigured", 30)(dstConfig("c1") == retention)
      val changes = dst.getChildren(ZkUtils.ConfigChangesPath).size
      // Five one-second sync intervals pass, and the count of config change notifications must
      // stay the same.
      Thread.sleep(5000)
      assertEquals("an unchanged config is written again", changes, dst.getChildren(ZkUtils.ConfigChangesPath).size)

      AdminUtils.deleteTopic(src, "c3")
      waitFor("deleted", 30)(!dst.pathExists(ZkUtils.getTopicPath("c3")))
      stopBackup(process, log)
    } finally { src.close(); dst.close() }
  }

  @Test
  def aTopicDeletedOnTheSourceLosesItsPendingOffsetsAndTheBackupGoesOn(): Unit = {
    createBoth("keep", 2)
    createBoth("drop", 2)
    produce(source, "keep", 0, Seq("1", "2"))
    produce(source, "drop", 1, Seq("3"))
    val consumerConfig = properties("backup-drop-consumer", "bootstrap.servers=" + source.bootstrap, "metadata.max.age.ms=1000")
    // A 30-second commit interval keeps the offsets of drop uncommitted when that topic is
    // deleted.
    val (process, log) = backup("backup-drop", "--consumer.config", consumerConfig, "--new.consumer", "--topic", "keep,drop",
      "--config.sync.enable", "true", "--offset.commit.interval.ms", "30000")
    waitFor("mirrored", 60)(messages(destination, "keep", 0).size == 2 && messages(destination, "drop", 1).size == 1)
    val zk = source.zkUtils()
    try AdminUtils.deleteTopic(zk, "drop") finally zk.close()
    def output = new String(java.nio.file.Files.readAllBytes(log.toPath), "UTF-8")
    // The commit failure is logged and the pending offsets are dropped; mirroring of keep goes on,
    // and its later commit succeeds with 1.
    waitFor("pending offsets dropped", 60)(output.contains("Failed to commit offsets because of unknown topic partitions"))
    produce(source, "keep", 1, Seq("4"))
    val keep1 = new TopicPartition("keep", 1)
    waitFor("mirrored and committed after the deletion", 60)(messages(destination, "keep", 1) == Seq("k4" -> "4") &&
      source.committed("__cluster_backup", Seq(keep1)) == Seq(Some(1L)))
    stopBackup(process, log)
  }

  @Test
  def offsetSyncCopiesGroupOffsetsAndTheBackupRateIsLogged(): Unit = {
    createBoth("s1", 1)
    produce(source, "s1", 0, (1 to 6).map(_.toString))
    val tp = new TopicPartition("s1", 0)
    val props = new Properties()
    props.put("bootstrap.servers", source.bootstrap)
    props.put("group.id", "g1")
    props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer")
    props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer")
    val consumer = new KafkaConsumer[Array[Byte], Array[Byte]](props)
    try {
      consumer.assign(Seq(tp).asJava)
      // Group g1 commits 4 through Kafka and group zg has 2 in ZooKeeper, and offset sync must
      // copy both to the destination.
      consumer.commitSync(Map(tp -> new org.apache.kafka.clients.consumer.OffsetAndMetadata(4)).asJava)
    } finally consumer.close()
    val src = source.zkUtils()
    val dst = destination.zkUtils()
    try {
      src.createPersistentPath("/consumers/zg/offsets/s1/0", "2")
      val (process, log) = backup("backup-offset-sync", "--consumer.config", newConsumerConfig, "--new.consumer", "--topic", "s1",
        "--offset.sync.enable", "true", "--offset.sync.interval.seconds", "1", "--offset.commit.interval.ms", "500")
      waitFor("offsets synced", 60)(destination.committed("g1", Seq(tp)) == Seq(Some(4L)) &&
        dst.readDataMaybeNull("/consumers/zg/offsets/s1/0")._1.contains("2"))
      def output = new String(java.nio.file.Files.readAllBytes(log.toPath), "UTF-8")
      // The rate line reports size, backup and lag for s1, and the statistics thread logs 6 and 6.
      waitFor("backup rate and statistics", 60)(output.contains("s1 size:6, backup:6, lag:0") &&
        output.contains("[statistic-thread] 6, 6, "))
      stopBackup(process, log)
      // The backup's own group is not among the copied offsets.
      assertEquals(Seq(None), destination.committed("__cluster_backup", Seq(tp)))
    } finally { src.close(); dst.close() }
  }

  @Test
  def optionErrors(): Unit = {
    val noTopics = backup("backup-no-topics", "--consumer.config", newConsumerConfig)._1
    // Each bad option ends the tool with exit code 1 before any mirroring.
    assertEquals(1, noTopics.waitFor())
    val noThreads = backup("backup-no-threads", "--consumer.config", newConsumerConfig, "--topic", "m1",
      "--num.message.sync.threads", "0")._1
    assertEquals(1, noThreads.waitFor())
    val logs = Seq("backup-no-topics", "backup-no-threads").map(l => new String(java.nio.file.Files.readAllBytes(
      new File(s"target/$l.log").toPath), "UTF-8"))
    assertTrue(logs.head.contains("Either --all or --topic must be specified."))
    assertTrue(logs(1).contains("Number of message sync threads must be at least 1."))
    // a start-up that fails after the sync threads were made still exits
    val zk = source.zkUtils()
    try source.createTopic(zk, "nd", 1) finally zk.close()
    // Port 1 has no ZooKeeper, and a 3-second connection timeout makes the start-up fail quickly.
    val noDestination = LocalCluster.tool("kafka.tools.ClusterBackup", "--src.zkconnect", source.zkConnect, "--dst.zkconnect",
      "127.0.0.1:1", "--dst.zkconnection.timeout.ms", "3000", "--offset.sync.enable", "true", "--producer.config",
      properties("no-destination-producer", "bootstrap.servers=" + destination.bootstrap), "--consumer.config", newConsumerConfig,
      "--topic", "nd", "--new.consumer").redirectOutput(new File("target/backup-no-destination.log")).start()
    started += noDestination
    // waitFor with a timeout returns false if the process is still running after 60 seconds.
    assertTrue(noDestination.waitFor(60, java.util.concurrent.TimeUnit.SECONDS))
    assertEquals(1, noDestination.exitValue)
  }
}
