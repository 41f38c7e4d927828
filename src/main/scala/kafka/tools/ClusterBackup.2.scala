package kafka.tools

import java.util

import kafka.admin.AdminUtils
import kafka.utils.{Logging, ZkUtils}
import java.util.concurrent.{TimeUnit, CountDownLatch}
import joptsimple._
import org.I0Itec.zkclient.{IZkDataListener, IZkStateListener, ZkClient, IZkChildListener}
import org.I0Itec.zkclient.exception.ZkNodeExistsException
import org.apache.zookeeper.Watcher.Event.KeeperState
import scala.collection.JavaConversions._
import kafka.common.TopicAndPartition
import scala.collection.{Map, Set, mutable}
import kafka.metrics.KafkaMetricsGroup
import com.yammer.metrics.core.Gauge

object ClusterBackup extends Logging with KafkaMetricsGroup {

  class TopicsChildChangesListener extends IZkChildListener with Logging {
    this.logIdent = "[" + pId + "] [topics-child-changes-listener] "

    override def handleChildChange(parentPath: String, curChilds: util.List[String]): Unit = {
      info("%s child change, current child: %s".format(parentPath, curChilds.mkString(",")))

      var needBackupTopicsSet: Set[String] = Set.empty[String]
      val curChildsSet = curChilds.toSet
      var toBeAddSet: Set[String] = Set.empty
      var toBeDelSet: Set[String] = Set.empty

      // srcAllTopics is read and replaced under the lock shared with the other listener and the
      // sync thread. needBackupTopicsSet is copied here so the ZooKeeper calls below run outside
      // the lock.
      allBackupTopicsLock synchronized {
        val srcToBeDelTopic = listSrcAllTopicToBeDel
        //filter manager topics
        toBeAddSet = curChildsSet -- srcAllTopics -- managerTopics -- srcToBeDelTopic
        toBeDelSet = srcAllTopics -- curChildsSet -- managerTopics
        srcAllTopics = curChildsSet -- managerTopics -- srcToBeDelTopic

        needBackupTopicsSet = allBackupTopicsSet
      }

      val dstTopics = dstZkUtils.getAllTopics().toSet
      //add scheduler data change listener
      updateTopicsListeners(toBeAddSet, if (backupAllTopics) srcAllTopics.toSet else needBackupTopicsSet,
        configSyncEx(_, dstTopics), toBeDelSet.nonEmpty)
      //need delete topic
      deleteDestTopic(toBeDelSet, needBackupTopicsSet, dstTopics)
    }
  }

  class TopicDataChangesListener(topic: String) extends IZkDataListener with Logging {
    this.logIdent = "[" + pId + "] [topic-data-changes-listener] "

    override def handleDataChange(dataPath: String, data: scala.Any): Unit = {
      try {
        //just handle partition count changes
        val topic = dataPath.substring(dataPath.lastIndexOf("/") + 1)
        val srcPartitions = getReplicaAssignmentForTopic(srcZkUtils, topic).size
        val dstPartitions = getReplicaAssignmentForTopic(dstZkUtils, topic).size
        // Only partition counts are compared. Equal counts do nothing.
        if (srcPartitions > dstPartitions) {
          //add partitions for dest topic
          commandLock synchronized {
            AdminUtils.addPartitions(dstZkUtils, topic, srcPartitions, "")
          }
          info("Destination cluster add partitions. topic[%s], partitions [%d-->%d]".
            format(topic, dstPartitions, srcPartitions))
        } else if (srcPartitions < dstPartitions) {
          //delete partitions for dest topic
          commandLock synchronized {
            //not delete topic already delete node
            if (!dstZkUtils.pathExists(ZkUtils.getDeletePartitionsPath(topic))) {
              AdminUtils.delPartitions(dstZkUtils, topic, srcPartitions)
              info("Destination cluster delete partitions. topic[%s], partitions [%d-->%d]".
                format(topic, dstPartitions, srcPartitions))
            }
          }
        }
      } catch {
        // Every failure is logged here, so nothing is thrown out of the callback.
        case e: Throwable =>
          error("Error while handling data change for data path " + dataPath, e)
      }
    }

    override def handleDataDeleted(dataPath: String): Unit = {
      info("Topic for path " + dataPath + " gets deleted")
    }
  }

  class TopicDeleteChildChangesListener extends IZkChildListener with Logging {
    this.logIdent = "[" + pId + "] [topics-deletion-changes-listener]"

    override def handleChildChange(parentPath: String, currentChilds: util.List[String]): Unit = {
      info("%s child changed, current childs are %s".format(parentPath, currentChilds.mkString(",")))
      //find add topics
      if (currentChilds.isEmpty) {
        //pass not delete topic
        return
      }

      var needBackupTopicsSet: Set[String] = Set.empty[String]
      var toBeAddSet: Set[String] = Set.empty

      allBackupTopicsLock synchronized {
        val srcCurrentTopics = srcZkUtils.getAllTopics().toSet
        toBeAddSet = srcCurrentTopics -- srcAllTopics -- managerTopics -- currentChilds.toSet
        srcAllTopics = srcCurrentTopics -- managerTopics -- currentChilds.toSet
        needBackupTopicsSet = allBackupTopicsSet
      }

      val destTopics = dstZkUtils.getAllTopics().toSet

      //add scheduler data change listener
      updateTopicsListeners(toBeAddSet, if (backupAllTopics) srcAllTopics.toSet else needBackupTopicsSet,
        configSyncEx(_, destTopics), true)

      //need delete topic
      deleteDestTopic(currentChilds.toSet, needBackupTopicsSet, destTopics)
    }
  }

  class ConfigSyncThread extends Thread with KafkaMetricsGroup with Logging {
    private val threadName = "[" + pId + "] [config-sync-thread]"
    this.logIdent = "%s ".format(threadName)
    setName(threadName)

    private val shutdownLatch = new CountDownLatch(1)
    private val topicsPath: String = "/brokers/topics"
    private val topicsDelPath: String = "/admin/delete_topics"
    @volatile private var shuttingDown = false

    override def run() {
      info("Starting config sync thread ")
      var needBackupTopicsSet: Set[String] = Set.empty[String]
      var count = 0
      var firstExecute = true
      val threshold = configSyncInterval

      val childListener: TopicsChildChangesListener = new TopicsChildChangesListener
      val deleteTopicChildListener: TopicDeleteChildChangesListener = new TopicDeleteChildChangesListener

      while (true) {

        // shuttingDown is volatile, so the flag set by shutdown() on another thread is seen here.
        // Errors while unsubscribing are caught, so the latch is still counted down.
        if (shuttingDown) {
          try {
            //remove all listener
            srcZkUtils.getZkClient.unsubscribeChildChanges(topicsPath, childListener)
            srcZkUtils.getZkClient.unsubscribeChildChanges(topicsDelPath, deleteTopicChildListener)
            // The map is iterated and cleared under its lock, so it cannot be changed while this
            // runs.
            topicListenerLock synchronized {
              for ((topic, listener) <- topicListenerMap) {
                val topicPath = "/brokers/topics/" + topic
                srcZkUtils.getZkClient.unsubscribeDataChanges(topicPath, listener)
                info("unsubscribe %s data changes ".format(topicPath))
              }
              topicListenerMap.clear()
            }
          }
          catch {
            case e: Throwable => info("Caught throwable.", e)
          }
          shutdownLatch.countDown()
          info("Config sync thread stopped")
          return
        }
        try {
          // The paths must exist and srcAllTopics must be filled before subscribing. Otherwise the
          // first child events would be diffed against an empty set.
          if (firstExecute) {
            srcZkUtils.makeSurePersistentPathExists(topicsPath)
            srcZkUtils.makeSurePersistentPathExists(topicsDelPath)
            //init srcAllTopics
            srcAllTopics = srcZkUtils.getAllTopics().toSet -- managerTopics -- listSrcAllTopicToBeDel

            srcZkUtils.getZkClient.subscribeChildChanges(topicsPath, childListener)
            srcZkUtils.getZkClient.subscribeChildChanges(topicsDelPath, deleteTopicChildListener)
            firstExecute = false
          }

          var toBeDel: Set[String] = Set.empty
          var toBeAdd: Set[String] = Set.empty
          allBackupTopicsLock synchronized {
            val allTopics = if (backupAllTopics) srcAllTopics.toSet else allBackupTopicsSet.toSet
            toBeAdd = allTopics -- needBackupTopicsSet -- listSrcAllTopicToBeDel
            toBeDel = needBackupTopicsSet -- allTopics
            // Setting count to threshold makes the increment below push it past threshold, so a
            // full sync runs in this same iteration. With threshold 10, count becomes 11 and 11 >
            // 10 triggers it.
            if (toBeAdd.nonEmpty || toBeDel.nonEmpty) count = threshold
            needBackupTopicsSet = allTopics
          }
          //handle delete dest topic
          toBeDel foreach anonfunRun9

          count += 1
          // A full sync runs once every threshold + 1 iterations. Each iteration sleeps one
          // second, so a configSyncInterval of 60 gives a sync about every 61 seconds plus the
          // sync time.
          if (count > threshold) {
            // Topics pending deletion on either side are neither synced nor deleted again.
            val srcTopics = srcZkUtils.getAllTopics().toSet -- listSrcAllTopicToBeDel
            val dstTopics = dstZkUtils.getAllTopics().toSet -- listDestAllTopicToBeDel

            //find need sync configuration topics
            val failedSyncTopics = mutable.Set.empty[String]
            needBackupTopicsSet.foreach { topic => {
              if (srcTopics.contains(topic)) {
                if (!configSyncEx(topic, dstTopics)) {
                  failedSyncTopics += topic
                }
              }
              else if (dstTopics.contains(topic)) {
                commandLock synchronized {
                  // The topic is not deleted again while its delete node already exists.
                  if (!dstZkUtils.pathExists(ZkUtils.getDeleteTopicPath(topic))) {
                    AdminUtils.deleteTopic(dstZkUtils, topic)
                    info("Destination cluster delete topic. name[%s]".format(topic))
                  }
                }
              }
            }
            }

            updateTopicsListeners((srcTopics -- dstTopics), needBackupTopicsSet,
              topic => !failedSyncTopics.contains(topic), (dstTopics -- srcTopics).nonEmpty)
            count = 0
          }
          Thread.sleep(1000)
        } catch {
          // A failure skips the sleep, so the next iteration starts immediately. firstExecute
          // stays true until initialisation fully succeeds, so initialisation is retried.
          case e: Throwable => info("Caught throwable, continue iteration.", e)
        }
      }
    }

    def shutdown() {
      try {
        info("Config sync shutting down.")
        // This only sets the flag. The thread stops at its next loop check, which can be after a
        // running sync and a one-second sleep.
        shuttingDown = true
      }
      catch {
        case ie: InterruptedException => warn("Interrupt during shutdown of the config sync thread")
      }
    }

    /**
     * This blocks until run() reaches its shutdown branch. If the thread never runs, it waits
     * forever.
     */
    def awaitShutdown() {
      try {
        shutdownLatch.await()
        info("Config sync thread shutdown complete.")
      }
      catch {
        case ie: InterruptedException => warn("Shutdown of the config sync thread interrupted")
      }
    }
  }

}
