package org.apache.kafka.clients.producer

/** A record that keeps the offset it had in the cluster it was read from. */
class ProducerRecordEx[K, V](topic: String, partition: Integer, key: K, value: V, sourceOffset: Long)
  extends ProducerRecord[K, V](topic, partition, key, value) {
  def offset(): Long = sourceOffset
}
