package kafka.server

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import org.apache.kafka.common.TopicPartition

/**
 * Stand-in for the fork broker's ReplicaManager, as the log manager uses it: the high watermark of
 * each partition, read from the replication-offset-checkpoint files that the broker keeps in its
 * log dirs, and the FULL/NORMAL status of each partition.
 */
class ReplicaManager(logDirs: Seq[File]) {
  val highWatermarks = new ConcurrentHashMap[TopicPartition, java.lang.Long]()
  for (dir <- logDirs; (tp, hw) <- new OffsetCheckpoint(new File(dir, "replication-offset-checkpoint")).read())
    highWatermarks.put(tp, hw)

  def getReplica(topicPartition: TopicPartition): Option[ReplicaManager.Replica] =
    Option(highWatermarks.get(topicPartition)).map(hw => new ReplicaManager.Replica(new LogOffsetMetadata(hw)))
}

object ReplicaManager {
  class Replica(val highWatermark: LogOffsetMetadata)

  /** "topic-partition" -> FULL or NORMAL */
  val topicPartitionStatus = new ConcurrentHashMap[String, String]()

  def updateTopicPartitionStatus(topicPartition: String, status: String): Unit = topicPartitionStatus.put(topicPartition, status)
}
