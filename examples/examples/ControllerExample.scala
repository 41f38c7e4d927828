package examples

import kafka.controller.{IndexDeletionManager, KafkaController, PartitionDeletionManager, ZkUtilsObjectEx}
import kafka.server.KafkaConfig
import kafka.utils.{Json, ZkUtils}
import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.utils.{Time, Utils}

import scala.collection.mutable

/**
 * The controller's part for the deletion managers (J9, J10): builds the controller stand-in from
 * ZooKeeper, creates the managers with the deletions queued in ZooKeeper, starts them and runs
 * until stopped.
 * Arguments: server.properties (delete.partition.enable=true turns partition deletion on,
 * massive.topic.enable=true index deletion)
 */
object ControllerExample {
  /** The partition deletions queued under /admin/delete_partitions: topic -> partitions. */
  def queuedPartitionDeletions(zkUtils: ZkUtils): mutable.Map[String, Seq[Int]] = {
    val root = ZkUtils.getDeletePartitionsPath("")
    mutable.Map() ++ zkUtils.getChildrenParentMayNotExist(root.stripSuffix("/")).flatMap { topic =>
      zkUtils.readDataMaybeNull(ZkUtils.getDeletePartitionsPath(topic))._1.flatMap(Json.parseFull(_)).map { data =>
        topic -> data.asInstanceOf[Map[String, Any]]("partitions").asInstanceOf[Seq[Int]]
      }
    }
  }

  /** The index deletions queued under /admin/delete_indexes: topic -> indexes. */
  def queuedIndexDeletions(zkUtils: ZkUtils): mutable.Map[String, mutable.Set[String]] = {
    val root = ZkUtils.getDeleteIndexPath("", "").stripSuffix("//")
    mutable.Map() ++ zkUtils.getChildrenParentMayNotExist(root).map(topic =>
      topic -> (mutable.Set() ++ zkUtils.getChildrenParentMayNotExist(root + "/" + topic)))
  }

  def create(config: KafkaConfig, zkUtils: ZkUtils): (KafkaController, PartitionDeletionManager, IndexDeletionManager) = {
    val controller = new KafkaController(config, zkUtils)
    (controller, new PartitionDeletionManager(controller, config, Time.SYSTEM, new Metrics, queuedPartitionDeletions(zkUtils)),
      new IndexDeletionManager(controller, config, Time.SYSTEM, new Metrics, queuedIndexDeletions(zkUtils)))
  }

  def main(args: Array[String]): Unit = {
    val config = KafkaConfig.fromProps(Utils.loadProps(args(0)))
    val zkUtils = ZkUtils(config.zkConnect, config.zkSessionTimeoutMs, config.zkConnectionTimeoutMs, false)
    val (controller, partitionDeletion, indexDeletion) = create(config, zkUtils)
    controller.startup()
    partitionDeletion.start()
    indexDeletion.start()
    Runtime.getRuntime.addShutdownHook(new Thread() {
      override def run(): Unit = { indexDeletion.shutdown(); partitionDeletion.shutdown(); controller.shutdown(); zkUtils.close() }
    })
    Thread.currentThread.join()
  }
}
