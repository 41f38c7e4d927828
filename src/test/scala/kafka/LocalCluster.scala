/*
 * Test helper that drives an external cluster through a bash script, keeping each instance's files
 * under target/<name> with its own ZooKeeper, plaintext and SSL ports. Tests start and stop it
 * with run, connect through zkUtils or bootstrap, and set up and inspect state with createTopic
 * and committed. The companion launches the project's main classes in separate JVMs.
 */
package kafka

import java.io.File
import java.nio.file.{Files, Paths}
import java.util.Properties

import kafka.admin.AdminUtils
import kafka.utils.ZkUtils
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.junit.Assert.{assertEquals, assertTrue}

/** A local cluster run by stubs/cluster.sh, the script that the README uses. */
class LocalCluster(name: String, zkPort: Int, plaintextPort: Int, sslPort: Int) {
  val dir = new File("target/" + name).getAbsoluteFile
  val zkConnect = s"127.0.0.1:$zkPort"
  val bootstrap = s"127.0.0.1:$plaintextPort"
  val clientSsl = new File(dir, "client-ssl.properties")
  val serverProperties = new File(dir, "server.properties")

  /**
   * Passed to the script as environment variables, so each script run gets this instance's
   * directory and ports.
   */
  def environment: Map[String, String] = Map("CLUSTER_DIR" -> dir.getPath, "ZK_PORT" -> zkPort.toString,
    "PLAINTEXT_PORT" -> plaintextPort.toString, "SSL_PORT" -> sslPort.toString)

  def run(command: String): Unit = {
    val builder = new ProcessBuilder("bash", "stubs/cluster.sh", command).inheritIO()
    environment.foreach { case (k, v) => builder.environment.put(k, v) }
    // Blocks until the script exits and fails the test on a nonzero exit code.
    assertEquals(s"cluster.sh $command", 0, builder.start().waitFor())
  }

  def zkUtils(): ZkUtils = ZkUtils(zkConnect, 30000, 30000, false)

  /** Creates a topic and waits until every partition has a leader. */
  def createTopic(zk: ZkUtils, topic: String, partitions: Int, config: Properties = new Properties): Unit = {
    AdminUtils.createTopic(zk, topic, partitions, 1, config)
    val deadline = System.currentTimeMillis + 30000
    // Polls every 100 ms until each of partitions 0 to partitions-1 has a leader, and fails after
    // 30 seconds.
    while ((0 until partitions).exists(p => zk.getLeaderForPartition(topic, p).isEmpty)) {
      assertTrue(s"no leaders for $topic", System.currentTimeMillis < deadline)
      Thread.sleep(100)
    }
  }

  def committed(group: String, partitions: Seq[TopicPartition]): Seq[Option[Long]] = {
    val props = new Properties()
    props.put("bootstrap.servers", bootstrap)
    props.put("group.id", group)
    props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer")
    props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer")
    val consumer = new KafkaConsumer[Array[Byte], Array[Byte]](props)
    // committed returns null for a partition with no committed offset, which becomes None.
    try partitions.map(tp => Option(consumer.committed(tp)).map(_.offset))
    finally consumer.close()
  }
}

object LocalCluster {
  /**
   * Lazy, so target/classpath.txt is read only when the first tool is launched; its trimmed
   * contents follow the compiled classes.
   */
  lazy val classpath = "target/classes:" + new String(Files.readAllBytes(Paths.get("target/classpath.txt")), "UTF-8").trim

  /** A program of the project in its own JVM, as the README runs it. */
  def tool(mainClass: String, args: String*): ProcessBuilder =
    new ProcessBuilder(Seq("java", "-cp", classpath, mainClass) ++ args: _*).redirectErrorStream(true)

  /**
   * Reads stdout, which also carries stderr because of redirectErrorStream, until the process
   * closes it.
   */
  def output(process: Process): String = scala.io.Source.fromInputStream(process.getInputStream).mkString
}
