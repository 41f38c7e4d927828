package kafka.log

import java.io.File
import java.util.concurrent.{ConcurrentHashMap, ConcurrentSkipListMap}
import java.util.concurrent.locks.ReentrantReadWriteLock

import kafka.utils.CoreUtils.inWriteLock
import kafka.utils.{Logging, Scheduler, ZkUtils}
import org.apache.kafka.common.{KafkaException, TopicPartition, TopicPartitionIndex}
import org.apache.kafka.common.utils.{Time, Utils}

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * The fork's log of one partition: the segments in its folder (Kafka's LogSegment) and, for a
 * topic with indexes, one KeyIndexQueue per index. Each message set whose key names an index is
 * indexed after the fact by recoverFromOffset, which advances indexLoadPoint.
 *
 * @param indexesRecoveryPoint (logical, physical) recovery point of each index, from the checkpoint
 * @param indexLoadPoint the physical offset up to which the indexes have been loaded
 */
class Log(@volatile var dir: File,
          @volatile var config: LogConfig,
          @volatile var recoveryPoint: Long = 0L,
          scheduler: Scheduler,
          time: Time = Time.SYSTEM,
          val indexesRecoveryPoint: mutable.Map[TopicPartitionIndex, (Long, Long)] = mutable.Map.empty,
          @volatile var indexLoadPoint: Long = 0L,
          val keyIndexConfig: KeyIndexConfig = KeyIndexConfig(),
          val zkUtils: ZkUtils = null) extends Logging {

  val lock = new Object
  val deleteIndexLock = new ReentrantReadWriteLock
  private val indexLock = new Object
  val topicPartition: TopicPartition = Log.parseTopicPartitionName(dir)
  val segments = new ConcurrentSkipListMap[java.lang.Long, LogSegment]
  val keyIndexTable: mutable.Map[String, KeyIndexQueue] = new ConcurrentHashMap[String, KeyIndexQueue]().asScala
  /** the recovery point of each index as read at start: index name -> (logical, physical) */
  val tmpLoaderPoint = mutable.Map[String, (Long, Long)]()
  /** indexLoadPoint as of the last flushIndexes, the one the checkpoint keeps */
  @volatile var flushedIndexLoadPoint: Long = indexLoadPoint

  loadSegments()
  @volatile var logEndOffset: Long = activeSegment.nextOffset()
  loadKeyIndexes()

  def name: String = dir.getName

  def activeSegment: LogSegment = segments.lastEntry.getValue

  def logSegments: Iterable[LogSegment] = segments.values.asScala

  def size: Long = logSegments.map(_.size.toLong).sum

  private def newSegment(baseOffset: Long, exists: Boolean) =
    new LogSegment(dir, baseOffset, config.indexInterval, config.maxIndexSize, config.randomSegmentJitter, time,
      exists, if (config.preallocate) config.segmentSize else 0, config.preallocate)

  private def loadSegments(): Unit = {
    dir.mkdirs()
    for (file <- dir.listFiles.sortBy(_.getName) if file.isFile) {
      if (file.getName.endsWith(Log.DeletedFileSuffix))
        file.delete()
      else if (file.getName.endsWith(Log.LogFileSuffix)) {
        val baseOffset = file.getName.stripSuffix(Log.LogFileSuffix).toLong
        val segment = newSegment(baseOffset, exists = true)
        if (baseOffset >= recoveryPoint || !Log.indexFilename(dir, baseOffset).exists)
          segment.recover(config.maxMessageSize)
        segments.put(baseOffset, segment)
      }
    }
    if (segments.isEmpty)
      segments.put(0L, newSegment(0L, exists = false))
  }

  /** One KeyIndexQueue per index of the topic, recovered to its checkpointed point. */
  private def loadKeyIndexes(): Unit = {
    if (zkUtils == null) return
    val indexNames = zkUtils.getChildrenParentMayNotExist(ZkUtils.IndexesPath + "/" + topicPartition.topic)
    var loadFrom = Long.MaxValue
    for (keyName <- indexNames) {
      val keyPath = new File(dir, Log.KeyIndexDirPrefix + keyName)
      keyPath.mkdirs()
      val queue = new KeyIndexQueue(keyName, keyPath.getPath, topicPartition, keyIndexConfig, keyIndexConfig.keyIndexBytes)
      for (file <- keyPath.listFiles.filter(_.getName.endsWith(Log.KeyIndexFileSuffix)).sortBy(_.getName)) {
        val baseOffset = file.getName.stripSuffix(Log.KeyIndexFileSuffix).toLong
        queue.addIndex(new KeyIndex(file, baseOffset, keyIndexConfig.randomKeyIndexRollJitterMs, keyIndexConfig.keyIndexBytes))
      }
      val startLoadPoint = zkUtils.getStartLoadPoint(topicPartition.topic, keyName, topicPartition.partition)
      val start = if (startLoadPoint == Long.MaxValue) 0L else startLoadPoint
      val (_, physical) = indexesRecoveryPoint.get(TopicPartitionIndex(topicPartition.topic, topicPartition.partition, keyName)) match {
        case Some(point) if !queue.indexes.isEmpty =>
          tmpLoaderPoint.put(keyName, point)
          queue.recoverTo(point._1, point._2, this)
        case _ =>
          queue.truncateFullyAndStartAt(0L)
          (0L, start)
      }
      // the last index takes the appends: give it back the size that close trimmed off, as Kafka does for its active index
      queue.getLastIndex().resize(keyIndexConfig.keyIndexBytes)
      keyIndexTable.put(keyName, queue)
      loadFrom = math.min(loadFrom, physical)
    }
    if (keyIndexTable.nonEmpty)
      indexLoadPoint = math.max(loadFrom, logSegments.head.baseOffset)
  }

  /**
   * Indexes up to maxMessages messages from physical offset `from`: each run of message sets
   * whose key names the same index is appended to that index's queue.
   * @return the number of messages read
   */
  def recoverFromOffset(from: Long, maxMessages: Long): Long = indexLock synchronized {
    val floor = segments.floorEntry(math.max(from, logSegments.head.baseOffset))
    if (floor == null || from >= logEndOffset) return 0L
    val segment = floor.getValue
    val position = segment.translateOffset(from)
    if (position == null) {
      // nothing at or after `from` in this segment: go on with the next one
      val next = segments.higherKey(floor.getKey)
      indexLoadPoint = if (next == null) logEndOffset else next
      return 0L
    }
    var loaded = 0L
    var loadPoint = from
    var run: List[org.apache.kafka.common.record.FileLogInputStream.FileChannelLogEntry] = Nil
    def appendRun(): Unit = if (run.nonEmpty) {
      val entries = run.reverse
      val key = Log.keyOf(entries.head)
      keyIndexTable.get(key).foreach(_.recoverAppend(segment, entries.head.firstOffset, entries.last.offset,
        entries.head.position, entries.map(_.sizeInBytes).sum, entries.map(_.record.timestamp).max))
      run = Nil
    }
    val entries = segment.log.read(position.position, segment.log.sizeInBytes - position.position).shallowEntries.asScala.iterator
    while (entries.hasNext && loaded < maxMessages) {
      val entry = entries.next()
      if (entry.offset >= from) {
        if (run.nonEmpty && Log.keyOf(run.head) != Log.keyOf(entry)) appendRun()
        run ::= entry
        loaded += entry.offset - math.max(entry.firstOffset, from) + 1
        loadPoint = entry.offset + 1
      }
    }
    appendRun()
    // the load point moves only once the sets before it are in their indexes
    val next = segments.higherKey(floor.getKey)
    indexLoadPoint = if (!entries.hasNext && next != null) math.max(loadPoint, next) else loadPoint
    loaded
  }

  /** Flushes every index queue and records the points that the checkpoint keeps. */
  def flushIndexes(): Unit = indexLock synchronized {
    for ((keyName, queue) <- keyIndexTable) {
      queue.flush(0L)
      indexesRecoveryPoint.put(TopicPartitionIndex(topicPartition.topic, topicPartition.partition, keyName),
        (queue.lastLogicalOffset.get + 1, indexLoadPoint))
    }
    flushedIndexLoadPoint = indexLoadPoint
  }

  /** Deletes the key index files past their retention. */
  def deleteOldIndexes(): Int = inWriteLock(deleteIndexLock) {
    keyIndexTable.values.map(_.deleteOldIndexes(time.milliseconds)).sum
  }

  /** Segments from the oldest on that match the predicate; the active one only if it holds data. */
  def deletableSegments(predicate: LogSegment => Boolean): Iterable[LogSegment] = {
    val last = activeSegment
    logSegments.takeWhile(s => predicate(s) && (s.baseOffset != last.baseOffset || s.size > 0)).toList
  }

  /** Plain retention by retention.ms. */
  def deleteOldSegments(groupAssignmentMap: mutable.Map[(String, String), mutable.Set[TopicPartition]]): Int = lock synchronized {
    if (config.retentionMs < 0) return 0
    val startMs = time.milliseconds
    val deletable = deletableSegments(startMs - _.largestTimestamp > config.retentionMs)
    if (deletable.size == segments.size) roll()
    deletable.foreach(deleteSegment)
    deletable.size
  }

  /** Starts a new active segment at the log end, unless the active one is empty. */
  def roll(): LogSegment = lock synchronized {
    val active = activeSegment
    if (active.size == 0) return active
    active.onBecomeInactiveSegment()
    val segment = newSegment(logEndOffset, exists = false)
    segments.put(segment.baseOffset, segment)
    segment
  }

  def deleteSegment(segment: LogSegment): Unit = lock synchronized {
    info("Deleting segment %d from log %s.".format(segment.baseOffset, name))
    segments.remove(segment.baseOffset)
    segment.delete()
  }

  def close(): Unit = lock synchronized {
    logSegments.foreach(_.close())
    keyIndexTable.values.foreach(_.close())
  }
}

object Log {
  val LogFileSuffix = ".log"
  val IndexFileSuffix = ".index"
  val TimeIndexFileSuffix = ".timeindex"
  val DeletedFileSuffix = ".deleted"
  val KeyIndexFileSuffix = ".keyindex"
  /** each index keeps its files in the folder keyindex-<index name> of the partition's folder */
  val KeyIndexDirPrefix = "keyindex-"

  def filenamePrefixFromOffset(offset: Long): String = "%020d".format(offset)

  def logFile(dir: File, offset: Long) = new File(dir, filenamePrefixFromOffset(offset) + LogFileSuffix)

  def indexFilename(dir: File, offset: Long) = new File(dir, filenamePrefixFromOffset(offset) + IndexFileSuffix)

  def timeIndexFilename(dir: File, offset: Long) = new File(dir, filenamePrefixFromOffset(offset) + TimeIndexFileSuffix)

  def keyIndexFilename(dir: File, offset: Long) = new File(dir, filenamePrefixFromOffset(offset) + KeyIndexFileSuffix)

  def parseTopicPartitionName(dir: File): TopicPartition = {
    val name = dir.getName
    val index = name.lastIndexOf('-')
    if (index <= 0) throw new KafkaException(s"Found directory ${dir.getAbsolutePath}, '$name' is not a topic-partition name")
    new TopicPartition(name.substring(0, index), name.substring(index + 1).toInt)
  }

  /** The key of a message set (of its first message when compressed), as a string. */
  def keyOf(entry: org.apache.kafka.common.record.LogEntry): String = {
    val key = entry.iterator.next.record.key
    if (key == null) null else Utils.utf8(Utils.toArray(key))
  }
}
