/*
 * Adds members through implicit classes: key index defaults on Defaults, topic switches read from
 * a LogConfig's originals, and a last-offset helper on LogSegment.
 */
package kafka.log

/**
 * The fork's members of kafka.log.Defaults, LogConfig and LogSegment.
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

  /** Topic settings of the fork, read from the config's originals. */
  implicit class LogConfigExtension(config: LogConfig) {
    /**
     * A missing setting falls back to the default string, and a present one is trimmed first, so "
     * true " reads as true. A value other than true or false makes toBoolean throw, and a
     * non-number makes toLong throw.
     */
    private def setting(name: String, default: String): String =
      Option(config.originals.get(name)).map(_.toString.trim).getOrElse(default)

    def retentionCommitOffsetEnable: Boolean = setting("retention.commitoffset.enable", "false").toBoolean
    def retentionCommitOffsetMs: Long = setting("retention.commitoffset.ms", "0").toLong
    def deletionFilterDeadGroupEnable: Boolean = setting("deletion.filter.dead.group.enable", "false").toBoolean
    def limitUnconsumedOffsetEnable: Boolean = setting("limit.unconsumed.offset.enable", "false").toBoolean
  }

  /**
   * A segment whose nextOffset is 100 gives lastOffset 99.
   */
  implicit class LogSegmentExtension(segment: LogSegment) {
    /** the offset of the last message in the segment */
    def lastOffset: Long = segment.nextOffset() - 1
  }
}
