/*
 * Declares the key-index settings with their types, defaults, lower bounds and matching broker
 * property names, and turns property maps into typed values. A private ConfigDef subclass stores
 * each setting's broker property name next to its normal definition, which feeds an extra HTML
 * column and lookup by name. fromProps lays overrides over defaults before building the case
 * class, whose AbstractConfig parent parses every setting when the object is created. validate
 * checks names first, then types and ranges, then the size check between file bytes and retention
 * bytes.
 */
package kafka.log

import java.util.Properties

import kafka.server.{ KafkaConfig, Defaults }
import org.apache.kafka.common.config.{ AbstractConfig, ConfigDef }
import org.apache.kafka.common.errors.InvalidConfigurationException
import org.apache.kafka.common.utils.Utils
import scala.collection.JavaConverters._
import kafka.utils.ZkUtils

import scala.util.Random
object KeyIndexConfig {
  var zkUtils: ZkUtils = _
  def main(args: Array[String]): Unit = {
    // Prints the settings as an HTML table that includes the extra server-property column.
    println(configDef.toHtmlTable)
  }

  val KeyIndexFlushMessagesProp = "keyindex.flush.messages"
  val KeyIndexFlushMsProp = "keyindex.flush.ms"
  val KeyIndexRetentionBytesProp = "keyindex.retention.bytes"
  val KeyIndexRetentionMsProp = "keyindex.retention.ms"
  val KeyIndexBytesProp = "keyindex.bytes"
  val KeyIndexRollMsProp = "keyindex.roll.ms"
  val KeyIndexRollJitterMsProp = "keyindex.roll.jitter.ms"

  val KeyIndexFlushMessagesDoc = "This setting allows specifying a interval of message count at which we will force a file-sync of data written to the log.  For example if this was set to 1 " +
    "we would force a file-sync after every physical message; if it were 5 we would force a file-sync after every five physical messages."
  val KeyIndexFlushMsDoc = "This setting allows specifying a interval of time at which we will force a file-sync of data written to the log.  For example if this was set to 1000 " +
    "we would force a file-sync after every 1000 ms has passed."
  val KeyIndexRetentionBytesDoc = "This configuration controls the max size a index-queue can grow to before we discard old key-index files to free up space. By default there is no limit."
  val KeyIndexRetentionMsDoc = "This configuration controls the max ms a key-index can be retentive for before we discard it to free up space."
  val KeyIndexBytesDoc = "This configuration controls the size of the key-index file. By default it's 10485760."
  val KeyIndexRollMsDoc = "This configuration controls the interval Kafka will force the index-queue to roll even if the key-index is not full to ensure that retention can delete."
  val KeyIndexRollJitterMsDoc = "The maximum random jitter subtracted from the scheduled key-index roll time to avoid thundering herds of segment rolling."

  private class KeyIndexConfigDef extends ConfigDef {

    /**
     * Maps each setting name to its broker property name. Only the two define overloads below fill
     * it, so a setting defined through an inherited overload has no entry and shows an empty cell.
     */
    private final val serverDefaultConfigNames = scala.collection.mutable.Map[String, String]()

    /**
     * Registers the setting with the parent first, then records its broker name. It returns this
     * so that the definitions in configDef can chain.
     */
    def define(name: String, defType: ConfigDef.Type, defaultValue: Any, validator: ConfigDef.Validator,
               importance: ConfigDef.Importance, doc: String, serverDefaultConfigName: String): KeyIndexConfigDef = {
      super.define(name, defType, defaultValue, validator, importance, doc)
      serverDefaultConfigNames.put(name, serverDefaultConfigName)
      this
    }

    /**
     * Overload without a validator. Retention bytes and retention ms use it, so they accept any
     * long, including -1.
     */
    def define(name: String, defType: ConfigDef.Type, defaultValue: Any, importance: ConfigDef.Importance,
               documentation: String, serverDefaultConfigName: String): KeyIndexConfigDef = {
      super.define(name, defType, defaultValue, importance, documentation)
      serverDefaultConfigNames.put(name, serverDefaultConfigName)
      this
    }

    override def headers() = List("Name", "Description", "Type", "Default", "Valid Values", "Server Default Property", "Importance").asJava

    /**
     * Only the added column is answered here. Every other header goes to the parent's rendering.
     */
    override def getConfigValue(key: ConfigDef.ConfigKey, headerName: String): String = {
      headerName match {
        case "Server Default Property" => serverDefaultConfigNames.getOrElse(key.name, "")
        case _ => super.getConfigValue(key, headerName)
      }
    }

    def serverConfigName(configName: String): Option[String] = serverDefaultConfigNames.get(configName)
  }

  /**
   * Bounds set here: flush messages, flush ms and jitter must be at least 0, roll ms at least 1,
   * and keyindex.bytes at least minKeyIndexBytes.
   */
  private val configDef: KeyIndexConfigDef = {
    import ConfigDef.Importance._
    import ConfigDef.Range._
    import ConfigDef.Type._
    import KeyIndexDefaults._
    new KeyIndexConfigDef()
      .define(KeyIndexFlushMessagesProp, LONG, KeyIndexFlushMessages, atLeast(0), MEDIUM, KeyIndexFlushMessagesDoc, KafkaConfig.LogKeyIndexFlushIntervalMessagesProp)
      .define(KeyIndexFlushMsProp, LONG, KeyIndexFlushMs, atLeast(0), MEDIUM, KeyIndexFlushMsDoc, KafkaConfig.LogKeyIndexFlushIntervalMsProp)
      .define(KeyIndexRetentionBytesProp, LONG, KeyIndexRetentionBytes, MEDIUM, KeyIndexRetentionBytesDoc, KafkaConfig.LogKeyIndexRetentionBytesProp)
      .define(KeyIndexRetentionMsProp, LONG, KeyIndexRetentionMs, MEDIUM, KeyIndexRetentionMsDoc, KafkaConfig.LogKeyIndexRetentionMsProp)
      .define(KeyIndexBytesProp, INT, KeyIndexBytes, atLeast(minKeyIndexBytes), MEDIUM, KeyIndexBytesDoc, KafkaConfig.LogKeyIndexBytesProp)
      .define(KeyIndexRollMsProp, LONG, KeyIndexRollMs, atLeast(1), MEDIUM, KeyIndexRollMsDoc, KafkaConfig.LogKeyIndexRollMsProp)
      .define(KeyIndexRollJitterMsProp, LONG, KeyIndexRollJitterMs, atLeast(0), MEDIUM, KeyIndexRollJitterMsDoc, KafkaConfig.LogKeyIndexRollJitterMsProp)

  }

  def apply() = new KeyIndexConfig(new Properties())

  /**
   * Sorted, so the order is fixed. validateNames uses this list to recognise known keys.
   */
  def configNames = configDef.names.asScala.toSeq.sorted

  def serverConfigName(configName: String): Option[String] = configDef.serverConfigName(configName)

  /**
   * Overrides replace defaults because the second putAll overwrites equal keys. For example, a
   * default keyindex.bytes of 1000 and an override of 500 give 500.
   */
  def fromProps(defaults: java.util.Map[_ <: Object, _ <: Object], overrides: Properties): KeyIndexConfig = {
    val props = new Properties()
    (props: java.util.Hashtable[Object, Object]).putAll(defaults)
    (props: java.util.Hashtable[Object, Object]).putAll(overrides)
    new KeyIndexConfig(props)
  }

  /**
   * Stops at the first key that is not a defined setting, so at most one unknown name is reported.
   */
  def validateNames(props: Properties) {
    val names = configNames
    for (name <- props.asScala.keys)
      if (!names.contains(name))
        throw new InvalidConfigurationException(s"Unknown KeyIndex configuration $name.")
  }

  def validateValues(props: Properties) {
    // A missing value falls back to the default. Inside validate, configDef.parse has already
    // rejected non-numeric text before this toLong runs.
    val keyIndexBytes = if (props.getProperty(KeyIndexBytesProp) == null) KeyIndexDefaults.KeyIndexBytes else props.getProperty(KeyIndexBytesProp).toLong
    val keyIndexRetentionBytes = if (props.getProperty(KeyIndexRetentionBytesProp) == null) KeyIndexDefaults.KeyIndexRetentionBytes
                                 else props.getProperty(KeyIndexRetentionBytesProp).toLong
    // A retention of -1 means no limit and skips the check. For example, bytes 2048 with retention
    // 1024 throws, while bytes 2048 with retention -1 passes.
    if (keyIndexBytes > keyIndexRetentionBytes && keyIndexRetentionBytes != -1)
      throw new InvalidConfigurationException(s"key.index.bytes $keyIndexBytes is not less than or equal to key.index.retention.bytes " +
        s"$keyIndexRetentionBytes")
  }

  /**
   * Order matters: unknown names fail first, then type and range errors, and only then the rule
   * that spans two settings.
   */
  def validate(props: Properties) {
    validateNames(props)
    configDef.parse(props)
    validateValues(props)
  }
}

object KeyIndexDefaults {
  val KeyIndexFlushMessages: Long = Defaults.LogKeyIndexFlushIntervalMessages
  val KeyIndexFlushMs = Defaults.LogKeyIndexFlushIntervalMs
  val KeyIndexRetentionBytes = Defaults.LogKeyIndexRetentionBytes
  val KeyIndexRetentionMs = Defaults.LogKeyIndexRetentionMs
  val KeyIndexBytes = Defaults.LogKeyIndexBytes
  val KeyIndexRollMs = Defaults.LogKeyIndexRollMs
  val KeyIndexRollJitterMs = Defaults.LogKeyIndexRollJitterMs
  /**
   * Lower bound that the keyindex.bytes validator enforces.
   */
  val minKeyIndexBytes = 32
}

/**
 * Parsing happens in the AbstractConfig constructor, so invalid props fail at construction. The
 * false argument turns off logging of the parsed values.
 */
case class KeyIndexConfig(props: java.util.Map[_, _]) extends AbstractConfig(KeyIndexConfig.configDef, props, false) {
  val keyIndexFlushMessages: java.lang.Long = getLong(KeyIndexConfig.KeyIndexFlushMessagesProp)
  val keyIndexFlushMs: java.lang.Long = getLong(KeyIndexConfig.KeyIndexFlushMsProp)
  val keyIndexRetentionBytes: java.lang.Long = getLong(KeyIndexConfig.KeyIndexRetentionBytesProp)
  val keyIndexRetentionMs: java.lang.Long = getLong(KeyIndexConfig.KeyIndexRetentionMsProp)
  val keyIndexBytes: Integer = getInt(KeyIndexConfig.KeyIndexBytesProp)
  val keyIndexRollMs: java.lang.Long = getLong(KeyIndexConfig.KeyIndexRollMsProp)
  val keyIndexRollJitterMs: java.lang.Long = getLong(KeyIndexConfig.KeyIndexRollJitterMsProp)
  /**
   * Gives a value from 0 up to min(jitter, roll) minus 1. For jitter 100 and roll 60 the modulus
   * is 60, so the result is 0 to 59. The zero branch avoids a modulo by zero. Otherwise both
   * values are at least 1 because of the validators.
   */
  def randomKeyIndexRollJitterMs: Long =
    if (keyIndexRollJitterMs == 0)
      0
    else
      Utils.abs(Random.nextInt) % math.min(keyIndexRollJitterMs, keyIndexRollMs)
}
