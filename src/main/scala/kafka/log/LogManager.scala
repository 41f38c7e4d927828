/*
 * Loads one Log per topic-partition folder under each log dir at construction, restoring its
 * recovery point and its key index points from two checkpoint files in that dir. startup schedules
 * retention, key index flushing and checkpointing. With massiveTopicEnable it also starts a
 * KeyIndexLoader over the shared logs pool. Checkpointing writes only what each log's last
 * flushIndexes recorded. shutdown stops the loader, then flushes, checkpoints and closes the logs,
 * in that order.
 */
package kafka.log

import java.io.{File, PrintWriter}
import java.util.concurrent.TimeUnit

import kafka.server.{BrokerState, OffsetCheckpoint, ReplicaManager}
import kafka.utils.{Logging, Pool, Scheduler}
import org.apache.kafka.common.{TopicPartition, TopicPartitionIndex}
import org.apache.kafka.common.utils.Time

import scala.collection._

/**
 * The fork's log manager: loads every log under the log dirs through newLog, keeps the recovery
 * points and the key index recovery points in checkpoint files, runs retention, key index flush
 * and checkpoint on the scheduler, and the KeyIndexLoader when massive topics are enabled.
 */
class LogManager(val logDirs: Array[File],
                 val topicConfigs: Map[String, LogConfig],
                 val defaultConfig: LogConfig,
                 val cleanerConfig: CleanerConfig,
                 ioThreads: Int,
                 val flushCheckMs: Long,
                 val flushCheckpointMs: Long,
                 val retentionCheckMs: Long,
                 scheduler: Scheduler,
                 val brokerState: BrokerState,
                 time: Time,
                 val keyIndexFlushCheckMs: Long,
                 val keyIndexFlushCheckpointMs: Long,
                 val massiveTopicEnable: Boolean,
                 defaultKeyIndexConfig: KeyIndexConfig,
                 indexLoaderThreads: Int,
                 indexLoaderMaxMsgPerTime: Long,
                 indexLoaderIdleMs: Long) extends Logging {
  /**
   * Per-dir file that loadLogs reads through OffsetCheckpoint and that each checkpoint rewrites
   * for that dir's logs.
   */
  val RecoveryPointCheckpointFile = "recovery-point-offset-checkpoint"
  /** lines "topic partition indexLoadPoint" and "topic partition index logical physical" */
  val IndexRecoveryPointCheckpointFile = "key-index-recovery-point-checkpoint"
  /**
   * Each scheduled task first runs 30 seconds after startup.
   */
  val InitialTaskDelayMs = 30 * 1000

  @volatile var replicaManager: ReplicaManager = null
  /**
   * The KeyIndexLoader gets this same pool, so it works on the Log instances that retention and
   * checkpointing use.
   */
  private val logs = new Pool[TopicPartition, Log]()
  private var keyIndexLoader: KeyIndexLoader = null

  loadLogs()

  /**
   * Subclasses can override newLog. This one passes no ZkUtils, so Log.loadKeyIndexes returns at
   * once and the log gets no key indexes.
   */
  def newLog(dir: File,
             config: LogConfig,
             recoveryPoint: Long = 0L,
             scheduler: Scheduler,
             time: Time = Time.SYSTEM,
             indexesRecoveryPoint: mutable.Map[TopicPartitionIndex, (Long, Long)] = mutable.Map.empty[TopicPartitionIndex, (Long, Long)],
             indexLoadPoint: Long = 0L,
             keyIndexConfig: KeyIndexConfig = defaultKeyIndexConfig): Log =
    new Log(dir, config, recoveryPoint, scheduler, time, indexesRecoveryPoint, indexLoadPoint, keyIndexConfig)

  private def loadLogs(): Unit = {
    for (dir <- logDirs) {
      dir.mkdirs()
      val recoveryPoints = new OffsetCheckpoint(new File(dir, RecoveryPointCheckpointFile)).read()
      val checkpoint = new File(dir, IndexRecoveryPointCheckpointFile)
      // A missing file gives no lines, so each log starts with no index points and load point 0.
      val lines = if (checkpoint.exists) scala.io.Source.fromFile(checkpoint).getLines.map(_.split(" ")).toList else Nil
      // Only folders with a '-' after the first character are taken, so parseTopicPartitionName
      // does not throw on them. A non-numeric suffix still throws in toInt.
      for (logDir <- dir.listFiles if logDir.isDirectory && logDir.getName.lastIndexOf('-') > 0) {
        val tp = Log.parseTopicPartitionName(logDir)
        val sameTp = lines.filter(l => l(0) == tp.topic && l(1).toInt == tp.partition)
        // A 5-field line "t 0 idx 120 4000" gives TopicPartitionIndex(t, 0, idx) -> (120, 4000). A
        // 3-field line "t 0 4000" gives load point 4000, and with none the load point is 0.
        val indexPoints = mutable.Map[TopicPartitionIndex, (Long, Long)]() ++
          sameTp.filter(_.length == 5).map(l => TopicPartitionIndex(tp.topic, tp.partition, l(2)) -> (l(3).toLong, l(4).toLong))
        val loadPoint = sameTp.find(_.length == 3).map(_(2).toLong).getOrElse(0L)
        val config = topicConfigs.getOrElse(tp.topic, defaultConfig)
        val log = newLog(logDir, config, recoveryPoints.getOrElse(tp, 0L), scheduler, time, indexPoints, loadPoint,
          defaultKeyIndexConfig)
        logs.put(tp, log)
      }
    }
  }

  def startup(): Unit = {
    if (scheduler != null) {
      scheduler.schedule("kafka-log-retention", cleanupLogs _, delay = InitialTaskDelayMs, period = retentionCheckMs, TimeUnit.MILLISECONDS)
      scheduler.schedule("kafka-key-index-flusher", flushDirtyIndexes _, delay = InitialTaskDelayMs, period = keyIndexFlushCheckMs, TimeUnit.MILLISECONDS)
      scheduler.schedule("kafka-key-index-checkpoint", checkpointRecoveryPointOffsetsByIndex _, delay = InitialTaskDelayMs,
        period = keyIndexFlushCheckpointMs, TimeUnit.MILLISECONDS)
    }
    if (massiveTopicEnable) {
      keyIndexLoader = new KeyIndexLoader(logs, indexLoaderThreads, indexLoaderMaxMsgPerTime, indexLoaderIdleMs)
      keyIndexLoader.startup()
    }
  }

  /** Stops the loader once it has finished, then flushes, checkpoints and closes every log. */
  def shutdown(): Unit = {
    info("Shutting down.")
    if (keyIndexLoader != null) keyIndexLoader.shutdown()
    // Flushing before checkpointing makes the checkpoint hold the final index points.
    allLogs().foreach(_.flushIndexes())
    checkpointRecoveryPointOffsetsByIndex()
    allLogs().foreach(_.close())
    info("Shutdown complete.")
  }

  def getLog(topicPartition: TopicPartition): Option[Log] = Option(logs.get(topicPartition))

  def allLogs(): Iterable[Log] = logs.values

  /** Plain retention of every log that is not compacted. */
  def cleanupLogs(): Unit = {
    for (log <- allLogs() if !log.config.compact)
      // The group map is empty; the shown Log.deleteOldSegments ignores it and deletes by
      // retention.ms alone.
      log.deleteOldSegments(mutable.Map.empty[(String, String), mutable.Set[TopicPartition]])
  }

  /**
   * Only the first queue's lastFlushTime decides, and a due log flushes all its indexes together.
   * Logs without indexes are skipped because headOption is empty.
   */
  private def flushDirtyIndexes(): Unit = {
    for (log <- allLogs(); queue <- log.keyIndexTable.values.headOption
         if time.milliseconds - queue.lastFlushTime >= log.keyIndexConfig.keyIndexFlushMs)
      log.flushIndexes()
  }

  /** Writes the recovery points and the key index points that each log recorded when it last flushed its indexes. */
  def checkpointRecoveryPointOffsetsByIndex(): Unit = synchronized {
    for (dir <- logDirs) {
      // Logs are matched to a dir by their folder's parent, so each dir's files list only its own
      // logs.
      val dirLogs = allLogs().filter(_.dir.getParentFile.getAbsolutePath == dir.getAbsolutePath)
      new OffsetCheckpoint(new File(dir, RecoveryPointCheckpointFile)).write(dirLogs.map(l => l.topicPartition -> l.recoveryPoint).toMap)
      // Writing to a .tmp file and renaming it afterwards replaces the checkpoint only once the
      // writer has been closed.
      val temp = new File(dir, IndexRecoveryPointCheckpointFile + ".tmp")
      val writer = new PrintWriter(temp, "UTF-8")
      try {
        for (log <- dirLogs if log.keyIndexTable.nonEmpty) {
          // The 3-field line carries the flushed load point rather than the live indexLoadPoint,
          // so it agrees with the index points recorded by the same flush.
          writer.println(s"${log.topicPartition.topic} ${log.topicPartition.partition} ${log.flushedIndexLoadPoint}")
          for ((tpi, (logical, physical)) <- log.indexesRecoveryPoint)
            writer.println(s"${tpi.topic} ${tpi.partition} ${tpi.index} $logical $physical")
        }
      } finally writer.close()
      temp.renameTo(new File(dir, IndexRecoveryPointCheckpointFile))
    }
  }
}
