package kafka

import java.net.InetSocketAddress
import java.nio.file.Files

import kafka.utils.ZkUtils
import org.apache.zookeeper.server.{ServerCnxnFactory, ZooKeeperServer}

/** ZooKeeper's own server in the test's JVM, for tests that need no broker. */
class InProcessZooKeeper {
  private val dir = Files.createTempDirectory("zookeeper").toFile
  private val server = new ZooKeeperServer(dir, dir, 500)
  private val factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100)
  factory.startup(server)
  val connect = "127.0.0.1:" + factory.getLocalPort

  def zkUtils(): ZkUtils = ZkUtils(connect, 30000, 30000, false)

  def shutdown(): Unit = { factory.shutdown(); server.shutdown() }
}
