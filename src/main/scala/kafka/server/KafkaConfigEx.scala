/*
 * Adds members through implicit classes: property-name constants on the KafkaConfig companion, an
 * index entity name on ConfigType, and getters on a KafkaConfig instance. The numeric and boolean
 * getters read the raw originals map, so they see keys exactly as the user supplied them, while
 * the SSL getters read the parsed values map. The conversions apply wherever KafkaConfigEx is
 * mixed in, as the kafka.log package object does.
 */
package kafka.server

/**
 * The fork's members of KafkaConfig (broker property names and the settings read from a config's
 * originals with their defaults) and of ConfigType.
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

  implicit class ConfigTypeEx(configType: ConfigType.type) {
    /** the config entries of the indexes of a topic: /config/indexes/<topic> */
    val Index = "indexes"
  }

  implicit class KafkaConfigExtension(config: KafkaConfig) {
    /**
     * Trims and parses the raw value as a Long. An absent key gives the default, but a present
     * non-numeric value throws NumberFormatException rather than falling back; " 500 " gives 500.
     */
    private def setting(name: String, default: Long): Long =
      Option(config.originals.get(name)).map(_.toString.trim.toLong).getOrElse(default)

    def logKeyIndexFlushScheduleIntervalMs: Long = setting("log.keyindex.flush.scheduler.interval.ms", Defaults.LogFlushSchedulerIntervalMs)
    def logKeyIndexFlushCheckpointIntervalMs: Long = setting("log.keyindex.flush.offset.checkpoint.interval.ms", Defaults.LogFlushOffsetCheckpointIntervalMs)
    def logKeyIndexCleanupIntervalMs: Long = setting("log.keyindex.retention.check.interval.ms", Defaults.LogCleanupIntervalMs)
    /**
     * True only when the key is present and its trimmed text is true in any case; absent means
     * false, and text other than true or false throws IllegalArgumentException.
     */
    def massiveTopicEnable: Boolean = Option(config.originals.get("massive.topic.enable")).exists(_.toString.trim.toBoolean)
    /**
     * Parsed as a Long and then narrowed with toInt, so a value beyond Int range wraps instead of
     * failing.
     */
    def indexLoaderThreads: Int = setting("index.loader.threads", 8).toInt
    def indexLoaderMaxMsgPerTime: Long = setting("index.loader.max.msg.per.time", 1024)
    def IndexLoaderIdleMs: Long = setting("index.loader.idle.ms", 100)
    def deletePartitionEnable: Boolean = Option(config.originals.get("delete.partition.enable")).exists(_.toString.trim.toBoolean)
    def deletePartitionCheckIntervalSeconds: Long = setting("delete.partition.check.interval.seconds", 60)

    /** SSL settings of the broker, as parsed (null when not set) */
    def sslWorkkeyName: Any = config.originals.get("ssl.workkey.name")
    /**
     * Unlike sslWorkkeyName, these read config.values under Kafka's standard SSL property names
     * and are typed Any, so callers must cast.
     */
    def sslCipher: Any = config.values.get(KafkaConfig.SslCipherSuitesProp)
    def sslEnabledProtocols: Any = config.values.get(KafkaConfig.SslEnabledProtocolsProp)
    def sslKeystoreLocation: Any = config.values.get(KafkaConfig.SslKeystoreLocationProp)
    def sslKeystorePassword: Any = config.values.get(KafkaConfig.SslKeystorePasswordProp)
    def sslKeyPassword: Any = config.values.get(KafkaConfig.SslKeyPasswordProp)
    def sslTruststoreLocation: Any = config.values.get(KafkaConfig.SslTruststoreLocationProp)
    def sslTruststorePassword: Any = config.values.get(KafkaConfig.SslTruststorePasswordProp)
  }
}
