package examples

import kafka.controller.{IndexDeletionManager, KafkaController, PartitionDeletionManager, ZkUtilsObjectEx}
import kafka.server.KafkaConfig
import kafka.utils.CoreUtils.inLock
import kafka.utils.{Json, ZkUtils}
import org.I0Itec.zkclient.IZkChildListener
import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.utils.{Time, Utils}

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * The controller's part for the deletion managers: builds the controller stand-in from
 * ZooKeeper, creates the managers with the deletions queued in ZooKeeper, hands them each request
 * made later, starts them and runs until stopped.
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
    val partitionDeletion = new PartitionDeletionManager(controller, config, Time.SYSTEM, new Metrics, queuedPartitionDeletions(zkUtils))
    val indexDeletion = new IndexDeletionManager(controller, config, Time.SYSTEM, new Metrics, queuedIndexDeletions(zkUtils))
    watchDeletionRequests(zkUtils, partitionDeletion, indexDeletion)
    (controller, partitionDeletion, indexDeletion)
  }

  /** Hands the requests made under /admin/delete_partitions and /admin/delete_indexes on to the managers. */
  def watchDeletionRequests(zkUtils: ZkUtils, partitionDeletion: PartitionDeletionManager, indexDeletion: IndexDeletionManager): Unit = {
    val zkClient = zkUtils.zkClient
    zkClient.subscribeChildChanges(ZkUtils.getDeletePartitionsPath("").stripSuffix("/"), new IZkChildListener {
      override def handleChildChange(parent: String, children: java.util.List[String]): Unit =
        inLock(partitionDeletion.deleteLock) { partitionDeletion.topicPartitionsToBeDeleted ++= queuedPartitionDeletions(zkUtils) }
    })
    val indexRoot = ZkUtils.getDeleteIndexPath("", "").stripSuffix("//")
    val indexListener = new IZkChildListener {
      override def handleChildChange(parent: String, children: java.util.List[String]): Unit = {
        // the root's children are topics, whose children are the indexes
        if (parent == indexRoot && children != null) children.asScala.foreach(topic => zkClient.subscribeChildChanges(indexRoot + "/" + topic, this))
        val requested = queuedIndexDeletions(zkUtils).map { case (topic, indexes) =>
          topic -> indexes.filterNot(indexDeletion.isIndexBeingDeleted(topic, _)) }.filter(_._2.nonEmpty)
        if (requested.nonEmpty) indexDeletion.enqueueIndexesForDeletion(requested)
      }
    }
    zkClient.subscribeChildChanges(indexRoot, indexListener)
    indexListener.handleChildChange(indexRoot, zkUtils.getChildrenParentMayNotExist(indexRoot).asJava)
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
