package org.apache.kafka.common.errors

import org.apache.kafka.common.TopicPartition

/** An offset commit named partitions that the cluster does not know. */
class UnknownTopicOrPartitionForCommitException(message: String, partitions: java.util.Collection[TopicPartition])
  extends ApiException(message) {
  def unknownTopicOrPartitions(): java.util.Collection[TopicPartition] = partitions
}
