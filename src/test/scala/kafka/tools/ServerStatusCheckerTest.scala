package kafka.tools

import java.io.File
import java.nio.file.{Files, Paths}

import kafka.LocalCluster
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

object ServerStatusCheckerTest {
  val cluster = new LocalCluster("checker-cluster", 22182, 29094, 29095)
  @BeforeClass def start(): Unit = cluster.run("start")
  @AfterClass def stop(): Unit = cluster.run("stop")
}

class ServerStatusCheckerTest {
  import ServerStatusCheckerTest.cluster

  private def read(file: File) = if (file.exists) new String(Files.readAllBytes(file.toPath), "UTF-8") else ""
  private val pidFile = new File(cluster.dir, "kafka.pid")

  /** Runs the checker with interval 300 ms and times 2 until `done` holds; returns what it logged. */
  private def check(config: File)(done: => Boolean): String = {
    val log = new File(cluster.dir, "checker.log")
    val builder = LocalCluster.tool("kafka.tools.ServerStatusChecker", "--server.config", config.getPath,
      "--interval.ms", "300", "--times", "2", "--kafka.shell.path", "stubs/cluster.sh", "--kafka.shell.args", "start-broker")
    cluster.environment.foreach { case (k, v) => builder.environment.put(k, v) }
    val process = builder.redirectOutput(log).start()
    try {
      val deadline = System.currentTimeMillis + 60000
      while (!done) { assertTrue(read(log), System.currentTimeMillis < deadline); Thread.sleep(100) }
    } finally { process.destroy(); process.waitFor() }
    read(log)
  }

  @Test
  def killsAndRestartsABrokerNotRegisteredUnderItsEndpoint(): Unit = {
    val oldPid = read(pidFile).trim
    val other = new File(cluster.dir, "other.properties")
    Files.write(other.toPath, read(cluster.serverProperties).replaceAll("listeners=.*", "listeners=PLAINTEXT://127.0.0.1:29099").getBytes("UTF-8"))
    val log = check(other) {
      read(pidFile).trim != oldPid && read(new File(cluster.dir, "kafka.log")).contains("started (kafka.server.KafkaServer)")
    }
    assertTrue(log, log.contains("broker ids not exists, check time: 1"))
    assertTrue(log, log.contains(s"max check time 2 is reached, start to kill kafka, pid $oldPid"))
    assertFalse(new File("/proc/" + oldPid).exists)
  }

  @Test
  def runsAllThreeChecksThenWaitsWhileNoBrokerRuns(): Unit = {
    val checkerLog = new File(cluster.dir, "checker.log")
    val good = check(cluster.serverProperties) { read(checkerLog).contains("Kafka metadata response sucessfully") }
    assertTrue(good, good.contains("Kafka server is running well") && good.contains("All kafka topics are running well"))
    cluster.run("stop-broker")
    try {
      var rounds = 0
      val log = check(cluster.serverProperties) { rounds += 1; rounds > 20 }
      assertTrue(log, log.contains("Kafka server is not running, wait for monitor to pull up."))
      assertFalse(log, log.contains("kill kafka") || log.contains("running well"))
    } finally cluster.run("start-broker")
  }

  @Test
  def optionErrors(): Unit = {
    for ((args, message) <- Seq(Seq("--interval.ms", "100") -> "server config must be specified.",
      Seq("--server.config", cluster.serverProperties.getPath, "--times", "0") -> "interval.ms and times must be positive.",
      Seq("--server.config", cluster.serverProperties.getPath, "--interval.ms", "-1") -> "interval.ms and times must be positive.")) {
      val process = LocalCluster.tool("kafka.tools.ServerStatusChecker", args: _*).start()
      assertTrue(LocalCluster.output(process).contains(message))
      assertEquals(1, process.waitFor())
    }
  }
}
