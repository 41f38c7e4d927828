/*
 * Looks up committed offsets in ZooKeeper first. Only when some partition has none there does it
 * ask the brokers through a plaintext AdminClient, which is closed afterwards.
 */
package kafka.utils

import kafka.admin.AdminClient
import kafka.common.TopicAndPartition
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.protocol.SecurityProtocol

/**
 * Committed offsets of a consumer group: an old consumer's from ZooKeeper, otherwise a new
 * consumer's from Kafka.
 */
object ConsumerUtil {
  def getPartitionOffsets(zkUtils: ZkUtils, group: String, partitions: Seq[TopicAndPartition]): Map[TopicAndPartition, Long] = {
    val inZk = partitions.flatMap(tp => zkUtils.readDataMaybeNull(
      new ZKGroupTopicDirs(group, tp.topic).consumerOffsetDir + "/" + tp.partition)._1.map(offset => tp -> offset.toLong)).toMap
    // Every partition was found in ZooKeeper, so no broker connection is opened.
    if (inZk.size == partitions.size) return inZk
    val brokers = zkUtils.getAllBrokersInCluster().map(b =>
      b.getBrokerEndPoint(ListenerName.forSecurityProtocol(SecurityProtocol.PLAINTEXT)).connectionString)
    val adminClient = AdminClient.createSimplePlaintext(brokers.mkString(","))
    try {
      val inKafka = adminClient.listGroupOffsets(group).map { case (tp, offset) => TopicAndPartition(tp.topic, tp.partition) -> offset }
      // Negative Kafka offsets are dropped, and the ZooKeeper values are added last, so they win
      // where both exist; a partition found in neither is absent from the map.
      partitions.flatMap(tp => inKafka.get(tp).filter(_ >= 0).map(tp -> _)).toMap ++ inZk
    } finally adminClient.close()
  }
}
