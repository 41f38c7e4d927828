package org.apache.kafka.common

/** One index of one partition of a topic. */
case class TopicPartitionIndex(topic: String, partition: Int, index: String)
