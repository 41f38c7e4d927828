/*
 * Runs ServerStatusChecker as a child process against a shared local cluster, using a 300 ms
 * interval and 2 check times, and polls until a condition on the logs or pid file holds. The tests
 * cover a listener the broker is not registered under, which leads to a kill and restart, and
 * direct calls that reset the checker's mutable counters without leaking descriptors. They also
 * cover a healthy run, a run with the broker stopped, and rejected options. The tests share the
 * broker's kafka.pid and kafka.log in the cluster dir.
 */
package kafka.tools

import java.io.File
import java.nio.file.{Files, Paths}

import kafka.LocalCluster
import kafka.server.KafkaConfig
import org.apache.kafka.common.utils.Utils
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

object ServerStatusCheckerTest {
  val cluster = new LocalCluster("checker-cluster", 22182, 29094, 29095)
  @BeforeClass def start(): Unit = cluster.run("start")
  @AfterClass def stop(): Unit = cluster.run("stop")
}

class ServerStatusCheckerTest {
  import ServerStatusCheckerTest.cluster

  /**
   * This returns an empty string for a missing file, so polling conditions can read a log before
   * it has been created.
   */
  private def read(file: File) = if (file.exists) new String(Files.readAllBytes(file.toPath), "UTF-8") else ""
  private val pidFile = new File(cluster.dir, "kafka.pid")

  /** Runs the checker with interval 300 ms and times 2 until `done` holds; returns what it logged. */
  private def check(config: File, shell: Seq[String] = Seq("stubs/cluster.sh", "--kafka.shell.args", "start-broker"))(done: => Boolean): String = {
    // Every call writes to the same checker.log, and redirectOutput replaces the previous run's
    // contents.
    val log = new File(cluster.dir, "checker.log")
    val builder = LocalCluster.tool("kafka.tools.ServerStatusChecker", Seq("--server.config", config.getPath,
      "--interval.ms", "300", "--times", "2", "--kafka.shell.path") ++ shell: _*)
    // The cluster's environment variables are passed on so the shell scripts the checker runs see
    // the same settings.
    cluster.environment.foreach { case (k, v) => builder.environment.put(k, v) }
    val process = builder.redirectOutput(log).start()
    try {
      val deadline = System.currentTimeMillis + 60000
      // `done` is by-name and is re-evaluated every 100 ms; past the 60 s deadline the assertion
      // fails with the log as its message, and finally still stops the process.
      while (!done) { assertTrue(read(log), System.currentTimeMillis < deadline); Thread.sleep(100) }
    } finally { process.destroy(); process.waitFor() }
    read(log)
  }

  @Test
  def killsAndRestartsABrokerNotRegisteredUnderItsEndpoint(): Unit = {
    val oldPid = read(pidFile).trim
    val other = new File(cluster.dir, "other.properties")
    // This copies the server config with the listener moved to port 29099, where no broker is
    // registered, so every broker-id check fails.
    Files.write(other.toPath, read(cluster.serverProperties).replaceAll("listeners=.*", "listeners=PLAINTEXT://127.0.0.1:29099").getBytes("UTF-8"))
    val log = check(other) {
      read(pidFile).trim != oldPid && read(new File(cluster.dir, "kafka.log")).contains("started (kafka.server.KafkaServer)")
    }
    // With times 2, the first failed check logs count 1 and the second reaches the maximum and
    // kills the old pid.
    assertTrue(log, log.contains("broker ids not exists, check time: 1"))
    assertTrue(log, log.contains(s"max check time 2 is reached, start to kill kafka, pid $oldPid"))
    // On Linux, a missing /proc entry means the killed process has exited.
    assertFalse(new File("/proc/" + oldPid).exists)

    // a start script that takes no arguments
    val script = new File(cluster.dir, "restart.sh")
    // The script supplies start-broker itself, so this run passes no --kafka.shell.args.
    Files.write(script.toPath, "#!/bin/bash\nexec bash stubs/cluster.sh start-broker\n".getBytes("UTF-8"))
    script.setExecutable(true)
    val secondPid = read(pidFile).trim
    check(other, Seq(script.getPath)) {
      read(pidFile).trim != secondPid && read(new File(cluster.dir, "kafka.log")).contains("started (kafka.server.KafkaServer)")
    }
  }

  @Test
  def aNewProcessStartsEveryCountOverAndTheMetadataCheckClosesItsConnection(): Unit = {
    val config = KafkaConfig.fromProps(Utils.loadProps(cluster.serverProperties.getPath))
    val zk = cluster.zkUtils()
    try {
      // The counters are made non-zero first; a successful broker-id check with the real
      // advertised listeners must reset both ISR and metadata counts to 0.
      ServerStatusChecker.curCheckPid = 1
      ServerStatusChecker.curIsrCheckTimes = 1
      ServerStatusChecker.curMetadataCheckTimes = 1
      ServerStatusChecker.brokerIdsCheck(zk, config.advertisedListeners, 2)
      assertEquals((0, 0), (ServerStatusChecker.curIsrCheckTimes, ServerStatusChecker.curMetadataCheckTimes))
    } finally zk.close()
    // This counts this JVM's open file descriptors.
    def openFiles = new File("/proc/self/fd").list.length
    // The warm-up call comes before the baseline, so anything opened once and kept is not counted.
    ServerStatusChecker.brokerMetadataCheck(config, config.advertisedListeners, 2)
    val before = openFiles
    for (i <- 0 until 10) ServerStatusChecker.brokerMetadataCheck(config, config.advertisedListeners, 2)
    // Ten further calls must add fewer than ten descriptors, so no call leaves its connection
    // open.
    assertTrue(s"$before -> $openFiles", openFiles < before + 10)
  }

  @Test
  def runsAllThreeChecksThenWaitsWhileNoBrokerRuns(): Unit = {
    val checkerLog = new File(cluster.dir, "checker.log")
    // The condition matches the message text exactly as the checker logs it.
    val good = check(cluster.serverProperties) { read(checkerLog).contains("Kafka metadata response sucessfully") }
    assertTrue(good, good.contains("Kafka server is running well") && good.contains("All kafka topics are running well"))
    // finally restarts the broker so later tests find it running.
    cluster.run("stop-broker")
    try {
      var rounds = 0
      // The condition turns true on the 21st poll, about two seconds in, which spans several 300
      // ms rounds.
      val log = check(cluster.serverProperties) { rounds += 1; rounds > 20 }
      assertTrue(log, log.contains("Kafka server is not running, wait for monitor to pull up."))
      assertFalse(log, log.contains("kill kafka") || log.contains("running well"))
    } finally cluster.run("start-broker")
  }

  @Test
  def optionErrors(): Unit = {
    // Each pair is the arguments and the message expected: missing config, zero times, negative
    // interval.
    for ((args, message) <- Seq(Seq("--interval.ms", "100") -> "server config must be specified.",
      Seq("--server.config", cluster.serverProperties.getPath, "--times", "0") -> "interval.ms and times must be positive.",
      Seq("--server.config", cluster.serverProperties.getPath, "--interval.ms", "-1") -> "interval.ms and times must be positive.")) {
      val process = LocalCluster.tool("kafka.tools.ServerStatusChecker", args: _*).start()
      assertTrue(LocalCluster.output(process).contains(message))
      // Every rejected option set must exit with status 1.
      assertEquals(1, process.waitFor())
    }
  }
}
