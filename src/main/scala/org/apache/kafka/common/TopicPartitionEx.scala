package org.apache.kafka.common

/**
 * The fork's members of TopicPartition.
 */
trait TopicPartitionEx {
  implicit class TopicPartitionExtension(tp: TopicPartition) {
    /** the plain topic partition, as the replica manager keys it */
    def getTP: TopicPartition = new TopicPartition(tp.topic, tp.partition)
  }
}
