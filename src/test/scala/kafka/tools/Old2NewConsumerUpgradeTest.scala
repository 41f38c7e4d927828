/*
 * Tests the old-to-new consumer upgrade tool against a local cluster by seeding old-style consumer
 * offsets in ZooKeeper, running the upgrade, and checking each group's committed offsets and its
 * /consumers/<group>/upgrade marker node. It then checks that a second run skips marked groups,
 * and that the batch action removes the marks and the /dms/consumers_upgraded node so a later run
 * migrates again. Argument and option errors are tested separately.
 */
package kafka.tools

import kafka.LocalCluster
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.utils.Utils
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

object Old2NewConsumerUpgradeTest {
  /**
   * One cluster serves every test in the class; it is started once before them and stopped after
   * them. Its ports differ from those ServerStatusCheckerTest uses.
   */
  val cluster = new LocalCluster("upgrade-cluster", 22181, 29092, 29093)
  @BeforeClass def start(): Unit = cluster.run("start")
  @AfterClass def stop(): Unit = cluster.run("stop")
}

class Old2NewConsumerUpgradeTest {
  import Old2NewConsumerUpgradeTest.cluster

  @Test(timeout = 120000)
  def markThenBatch(): Unit = {
    val zk = cluster.zkUtils()
    try {
      cluster.createTopic(zk, "up1", 2)
      zk.createPersistentPath("/consumers/ga/offsets/up1/0", "5")
      zk.createPersistentPath("/consumers/ga/offsets/up1/1", "6")
      // Partition 7 does not exist in the two-partition topic, and the assertions read only
      // partitions 0 and 1.
      zk.createPersistentPath("/consumers/ga/offsets/up1/7", "9")
      zk.createPersistentPath("/consumers/gb/offsets/up1/0", "3")
      // Group gc has no offsets and gd has a non-numeric one; the check below expects neither to
      // get an upgrade node.
      zk.createPersistentPath("/consumers/gc/ids")
      zk.createPersistentPath("/consumers/gd/offsets/up1/0", "five")
      val tps = Seq(new TopicPartition("up1", 0), new TopicPartition("up1", 1))
      val sslProps = Utils.loadProps(cluster.clientSsl.getPath)

      Old2NewConsumerUpgrade.upgradeConsumer(cluster.zkConnect, sslProps)
      assertEquals(Seq(Some(5L), Some(6L)), cluster.committed("ga", tps))
      // Group gb stored an offset only for partition 0, so partition 1 has nothing committed.
      assertEquals(Seq(Some(3L), None), cluster.committed("gb", tps))
      assertEquals(Seq(true, true, false, false), Seq("ga", "gb", "gc", "gd").map(g => zk.pathExists(s"/consumers/$g/upgrade")))

      // a marked group is not processed again
      zk.updatePersistentPath("/consumers/ga/offsets/up1/0", "8")
      Old2NewConsumerUpgrade.upgradeConsumer(cluster.zkConnect, sslProps)
      // The offset stays 5 rather than the new 8 because ga already carries its upgrade node.
      assertEquals(Some(5L), cluster.committed("ga", tps).head)

      // batch clears the marks and the upgraded tag, so the next mark run migrates again
      zk.createPersistentPath("/dms/consumers_upgraded")
      Old2NewConsumerUpgrade.main(Array("--zookeeper", cluster.zkConnect, "--user.action", "batch"))
      assertFalse(zk.pathExists("/consumers/ga/upgrade") || zk.pathExists("/dms/consumers_upgraded"))
      Old2NewConsumerUpgrade.upgradeConsumer(cluster.zkConnect, sslProps)
      // With the mark removed by batch, the updated ZooKeeper offset 8 is now migrated.
      assertEquals(Some(8L), cluster.committed("ga", tps).head)
    } finally zk.close()
  }

  @Test
  def optionErrors(): Unit = {
    val missing = LocalCluster.tool("kafka.tools.Old2NewConsumerUpgrade", "--user.action", "mark").start()
    assertTrue(LocalCluster.output(missing).contains("Missing required argument \"[zookeeper]\""))
    // Running the tool without --zookeeper must exit with status 1.
    assertEquals(1, missing.waitFor())
    try {
      new Old2NewConsumerUpgrade.Config(Array("--zookeeper", cluster.zkConnect, "--user.action", "delete"))
      fail("an invalid user.action is accepted")
    } catch { case e: RuntimeException => assertEquals("Invalid user.action option", e.getMessage) }
    try { Old2NewConsumerUpgrade.upgradeConsumer(null, null); fail("no zookeeper is accepted") }
    catch { case _: IllegalArgumentException => }
  }
}
