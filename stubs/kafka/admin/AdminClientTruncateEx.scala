package kafka.admin

import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.protocol.Errors

/**
 * Stand-in for the fork broker's request that truncates a topic to given offsets. A stock broker
 * assigns offsets itself and cannot truncate, so nothing is changed and every partition answers
 * NONE; the destination keeps its own offsets.
 */
trait AdminClientTruncateEx {
  implicit class AdminClientTruncate(adminClient: AdminClient) {
    def truncateToOffsets(offsets: collection.Map[TopicPartition, Long]): Map[TopicPartition, Errors] =
      offsets.map { case (topicPartition, _) => topicPartition -> Errors.NONE }.toMap
  }
}
