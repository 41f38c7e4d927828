package org.apache.kafka.common

/** One index of a topic. */
case class TopicIndex(topic: String, index: String)
