package kafka.log

/**
 * The fork's members of kafka.log.Defaults and LogConfig.
 */
trait LogConfigEx {
  implicit class DefaultsEx(defaults: Defaults.type) {
    val LogKeyIndexFlushIntervalMessages: Long = kafka.server.Defaults.LogFlushIntervalMessages
    val LogKeyIndexFlushIntervalMs: Long = kafka.server.Defaults.LogFlushSchedulerIntervalMs
    val LogKeyIndexRetentionBytes: Long = -1L
    val LogKeyIndexRetentionMs: Long = Defaults.RetentionMs
    val LogKeyIndexBytes: Int = 10485760
    val LogKeyIndexRollMs: Long = Defaults.SegmentMs
    val LogKeyIndexRollJitterMs: Long = Defaults.SegmentJitterMs
  }
}
