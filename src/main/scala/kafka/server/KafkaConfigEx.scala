package kafka.server

/**
 * The fork's members of KafkaConfig: broker property names and the settings read from a config's
 * originals with their defaults.
 */
trait KafkaConfigEx {
  implicit class KafkaConfigObjectEx(config: KafkaConfig.type) {
    val LogKeyIndexFlushIntervalMessagesProp = "log.keyindex.flush.interval.messages"
    val LogKeyIndexFlushIntervalMsProp = "log.keyindex.flush.interval.ms"
    val LogKeyIndexRetentionBytesProp = "log.keyindex.retention.bytes"
    val LogKeyIndexRetentionMsProp = "log.keyindex.retention.ms"
    val LogKeyIndexBytesProp = "log.keyindex.bytes"
    val LogKeyIndexRollMsProp = "log.keyindex.roll.ms"
    val LogKeyIndexRollJitterMsProp = "log.keyindex.roll.jitter.ms"
  }
}
