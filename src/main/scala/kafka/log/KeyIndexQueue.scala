/*
 * Keeps, for one key of a topic partition, a chain of KeyIndex files in a skip-list map ordered by
 * base logical offset, and hands out running logical offsets that map onto physical partition
 * offsets. Appends go to the last index, which is rolled into a new file at lastLogicalOffset + 1
 * when it is full, over its entry cap or past its roll time. Reads start at the floor index and
 * move upward; recovery, truncation and retention cut the chain and then rebuild lastLogicalOffset
 * from the last remaining entry. Changes to the map and the counter are made under `lock`.
 */
package kafka.log

import java.io.File
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.{ConcurrentNavigableMap, ConcurrentSkipListMap}

import kafka.common.InvalidOffsetException
import kafka.utils._
import org.apache.kafka.common.{KafkaException, TopicPartition}
import org.apache.kafka.common.errors.OffsetOutOfRangeException
import org.apache.kafka.common.utils.Time

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.math.ceil

/**
  * 每个key根据roll策略会分多个{@link KeyIndex},每个key的{@link KeyIndex}在内存中的索引关系:
  * (keyName, base_offset, KeyIndex)
  */
class KeyIndexQueue(val keyName: String,
                    val keyPath: String,
                    val topicPartition: TopicPartition,
                    @volatile var keyIndexConfig: KeyIndexConfig,
                    val maxKeyIndexSize: Int = KeyIndexDefaults.KeyIndexBytes,
                    val maxFileNum: Int = Int.MaxValue) extends Logging {
  /**
   * Keyed by each index's base logical offset, so iterating the values visits indexes in ascending
   * logical order; getLastIndex and most callers assume the map is never empty.
   */
  val indexes: ConcurrentNavigableMap[java.lang.Long, KeyIndex] = new ConcurrentSkipListMap[java.lang.Long, KeyIndex]()

  //跟key相关的最新的逻辑offset
  var lastLogicalOffset: AtomicLong = new AtomicLong(-1)
  /**
   * Guards compound changes to `indexes` and `lastLogicalOffset`; Java monitors are reentrant, so
   * the locked methods here may call each other.
   */
  val lock = new Object()
  /**
   * Starts at construction time and is moved forward only by flush.
   */
  private val lastFlushedMs = new AtomicLong(Time.SYSTEM.milliseconds)

  def lastFlushTime: Long = lastFlushedMs.get()

  /**
   * Precondition: at least one index is present, since lastEntry() returns null on an empty map.
   */
  def getLastIndex() = indexes.lastEntry().getValue

  //每个index可存储的索引条目数
  def maxSizePerIndex(): Int = keyIndexConfig.keyIndexBytes / getLastIndex().entrySize

  /**
    * Roll over to a new key index starting at the next logical offset, if the last index has entries.
    */
  def roll(): KeyIndex = lock synchronized {
    // A new index is created only when the last one has entries, so rolling an empty index returns
    // that same index. Example: lastLogicalOffset 99 gives a new file and base offset of 100.
    var keyIndex = getLastIndex()
    if (keyIndex.entries > 0) {
      // The old file is trimmed to its written size before the next one is opened.
      getLastIndex().trimToValidSize()
      val keyIndexFile = Log.keyIndexFilename(new File(keyPath), lastLogicalOffset.get() + 1)
      keyIndex = new KeyIndex(keyIndexFile, lastLogicalOffset.get() + 1, keyIndexConfig.randomKeyIndexRollJitterMs, keyIndexConfig.keyIndexBytes)
      indexes.put(keyIndex.baseOffset, keyIndex)
    }
    keyIndex
  }

  /**
   * Returns the first logical offset assigned to the message set.
   */
  def append(startOffset: Long, endOffset: Long, startPhysicalPosition: Int, appendedBytes: Int, timestamp: Long): Long = {
    lock synchronized {
      val keyIndex = getLastIndex()
      if (keyIndex == null)
        throw new KafkaException("Can not find last key index '%s'".format(keyName))
      // Timestamps never go below the index's maximum so far: with a maximum of 500, an incoming
      // 450 is stored as 500, which keeps findIndexByTimestamp's binary search valid.
      val appendTimestamp = if (keyIndex.maxTimestampSoFar > timestamp) keyIndex.maxTimestampSoFar else timestamp
      doAppend(keyIndex, startOffset, endOffset, startPhysicalPosition, appendedBytes, appendTimestamp)
    }
  }

  /**
   * Example: lastLogicalOffset 99 and physical offsets 200..204 give start logical 100, and the
   * counter becomes 104.
   */
  private def doAppend(lastKeyIndex: KeyIndex, startOffset: Long, endOffset: Long, startPhysicalPosition: Int, appendedBytes: Int, timestamp: Long): Long = {
    var keyIndex = lastKeyIndex
    if (keyIndex.entries == 0)
      // The first entry of an index starts its time-based roll clock.
      keyIndex.keyRollBasedTimestamps = timestamp

    // 当前key index msgSet时间戳超出滚动时间间隔 或者 当前key index的消息数超出单个key max消息数
    val reachedMsRoll = (Time.SYSTEM.milliseconds - keyIndex.keyRollBasedTimestamps) >
      (keyIndexConfig.keyIndexRollMs - keyIndex.jitterTime)
    // Rolls when the file is full, when the entry count reaches maxSizePerIndex, or when the roll
    // interval minus jitter has elapsed; the time rule applies only to an index that already holds
    // entries.
    if (keyIndex.isFull || keyIndex.entries > maxSizePerIndex() - 1 || (keyIndex.entries > 0 && reachedMsRoll)){
      // The old index is flushed before roll replaces it as the append target.
      keyIndex.flush()  //flush旧的index文件
      keyIndex = roll()
    }

    val startLogicalOffset = lastLogicalOffset.get + 1
    keyIndex.append(startOffset, endOffset, startPhysicalPosition, appendedBytes, timestamp = timestamp,
      startLogicalOffset = startLogicalOffset)
    // Adds the message count (endOffset - startOffset + 1), so logical offsets stay dense for this
    // key.
    lastLogicalOffset.addAndGet(endOffset - startOffset + 1)
    startLogicalOffset
  }

  /**
    * 正常情况下，当前key的最后一个msgSet的最大物理offset小于from
    * case1: 当前key的最后一个msgSet的最大物理offset小于from
    *   key最后一个msgSet的最大物理offset < from <= recoverPoint
    * case2: 当前key的最后一个msgSet的最大物理offset大于等于from，小于to
    *   最后一个msgSet索引数据只有部分写入，从最后写入的物理offset之后继续追加
    */
  def recoverAppend(curSegment: LogSegment, startOffset: Long, endOffset: Long, startPhysicalPosition: Int, appendedBytes: Int, timestamp: Long): Unit = {
    lock synchronized {
      val keyIndex = getLastIndex()
      if (keyIndex == null)
        throw new KafkaException("Can not find last key index '%s'".format(keyName))
      val appendTimestamp = if (keyIndex.maxTimestampSoFar > timestamp) keyIndex.maxTimestampSoFar else timestamp
      // Last physical offset already indexed, for example start 200 with msgNum 5 gives 204.
      val lastPhysicalOffset = keyIndex.lastEntry.startPartitionOffset + keyIndex.lastEntry.msgNum - 1
      // Nothing of this set was indexed yet, so it is appended whole; if lastPhysicalOffset >=
      // endOffset, the set is already indexed and is skipped.
      if (lastPhysicalOffset < startOffset)
        doAppend(keyIndex, startOffset, endOffset, startPhysicalPosition,  appendedBytes, appendTimestamp)
      else if (lastPhysicalOffset >= startOffset && lastPhysicalOffset < endOffset) {
        // Partly indexed: resume after the last indexed offset and look up its file position in
        // the segment.
        val newStartoffset = lastPhysicalOffset + 1
        val positionAndSize = curSegment.translateOffset(newStartoffset)
        if (positionAndSize == null)
          throw new KafkaException(
            "Can not find new phsical start offset %d for recover offset file %s keyname %s".format(
              newStartoffset, keyPath, keyName))
        val newStartPhysicalPosition = positionAndSize.position
        // Bytes before the new position are dropped: start 1000, new position 1300 and 800 bytes
        // give 500.
        val newAppendedBytes = appendedBytes - (newStartPhysicalPosition - startPhysicalPosition)
        doAppend(keyIndex, newStartoffset, endOffset, newStartPhysicalPosition, newAppendedBytes, appendTimestamp)
      }
    }
  }

  def searchIndexEntries(startLogicalOffset: Long, maxLength: Int): List[(KeyIndex, List[KeyIndexOffset])] = {
    // The next unwritten offset yields an empty result rather than an error.
    if (startLogicalOffset == lastLogicalOffset.get + 1)
      return List.empty
    if (startLogicalOffset > lastLogicalOffset.get + 1)
      throw new OffsetOutOfRangeException( "Request for offset %d larger than last offset %d.".format(startLogicalOffset, lastLogicalOffset.get))
    // The index whose base is at or below the requested offset holds the first entry.
    var entry: java.util.Map.Entry[java.lang.Long, KeyIndex] = indexes.floorEntry(startLogicalOffset)
    if (entry == null)
      throw new OffsetOutOfRangeException( "Request for offset %d smaller than first base offset %d".format(startLogicalOffset, indexes.firstKey()))
    var remainLen = maxLength
    var targetOffset = startLogicalOffset
    var keyIndexEntryList = List.empty[(KeyIndex, List[KeyIndexOffset])]
    while (entry != null && remainLen > 0) {
      val keyIndex = entry.getValue
      // Each index reports how much it read and its entries; remainLen counts down in the same
      // unit as maxLength.
      var (readSize, indexEntryList) = keyIndex.searchIndexEntries(targetOffset, remainLen)
      remainLen = remainLen - readSize
      // Budget left: continue from the base offset of the next higher index. The loop ends on
      // exhaustion or when there are no more indexes.
      if (remainLen > 0) {
        //当前index已经到尾部，到更高index中去读索引
        entry = indexes.higherEntry(entry.getKey)
        if (entry != null)
          targetOffset = entry.getValue.baseOffset
      } else if (remainLen == 0) {
        // do nothing
      } else {
        //remainLen < 0 说明本次读取超出指定长度,去除最后一个索引对象
        if (indexEntryList.size > 1)
          // Overshoot: the last entry is dropped unless it is the only one. Example: maxLength
          // 100, reads of 60 and 50 leave -10, so the second list loses its last entry.
          indexEntryList = indexEntryList.dropRight(1)
      }
      // Each visited index is added, even with an empty list.
      keyIndexEntryList :+= (keyIndex, indexEntryList)
    }
    keyIndexEntryList
  }

  private def updateLastLogicalOffset(): Unit = {
    lock synchronized {
      val lastIndex = getLastIndex()
      if (lastIndex != null) {
        val lastEntry = getLastIndex().lastEntry
        // The last covered logical offset: logicOffset 100 with msgNum 5 gives 104.
        lastLogicalOffset.set(lastEntry.logicOffset + lastEntry.msgNum - 1)
      }
    }
  }

  def addIndex(keyIndex: KeyIndex): Unit = {
    indexes.put(keyIndex.baseOffset, keyIndex)
    // Runs outside the lock; only the offset recompute is locked.
    updateLastLogicalOffset()
  }

  def keyIndexes(from: Long, to: Long): Iterable[KeyIndex] = {
    lock synchronized {
      // From the index containing `from` up to `to` exclusive; if `from` is below every base, all
      // indexes below `to` are returned. Example: bases 0, 100, 200 and from 150 give 100 and 200.
      val floor = indexes.floorKey(from)
      if (floor == null)
        indexes.headMap(to).values().asScala
      else
        indexes.subMap(floor, true, to, false).values().asScala
    }
  }

  /**
    * 用于从给定的key index中恢复，找到不大于targetOffset的最大一个物理offset
    * 在索引文件中用一个KeyIndexOffset对象记录该最大物理offset和它对应到key存储在message中的逻辑offset即msgSet中第一个消息offset
    *
    * @return (逻辑恢复点, 物理恢复点)
    */
  def recoverTo(targetOffset: Long, indexLoadPoint: Long, log: Log): (Long, Long) = {
    info("Truncating index %s for topic %s to logical offset %d."
      .format(keyName, topicPartition, targetOffset))
    if(targetOffset < 0)
      throw new IllegalArgumentException("Cannot truncate to a negative offset (%d)."
        .format(targetOffset))

    // These defaults are returned unchanged when the covering index recovers cleanly.
    var recoverPhyOffset = indexLoadPoint
    var logicalRcyOffset = targetOffset
    lock synchronized {
      val entry = indexes.floorEntry(targetOffset)
      if (entry == null) {
        // No index covers the target, so the chain restarts empty at the target offset.
        truncateFullyAndStartAt(targetOffset)
      } else {
        //删除比targetOffset大的索引文件
        val deletable = indexes.values.asScala.filter(index => index.baseOffset > targetOffset)
        // Every index based above the target is removed before the covering one is truncated.
        deletable.foreach(deleteKeyIndex)
        val keyIndex = entry.getValue
        try {
          keyIndex.recoverTo(targetOffset)
        } catch {
          case e: InvalidOffsetException =>
            val preEntry = indexes.lowerEntry(entry.getKey)
            // The first index in the chain cannot fall back to a predecessor, so the start point
            // comes from the log's stored loader point or from ZooKeeper; Long.MaxValue there
            // means no start point and maps to 0.
            if (preEntry == null) {
              //优先使用tmpLoaderPoint中记录的恢复点
              if(log.tmpLoaderPoint.contains(keyName)) {
                logicalRcyOffset = log.tmpLoaderPoint(keyName)._1
                recoverPhyOffset = log.tmpLoaderPoint(keyName)._2
              }else { //否则从真正的key存储起点开始恢复
                logicalRcyOffset = 0
                val startLoadPoint = log.zkUtils.getStartLoadPoint(topicPartition.topic, keyName, topicPartition.partition)
                recoverPhyOffset = if (startLoadPoint == Long.MaxValue) 0L else startLoadPoint
              }
              keyIndex.truncateToEntries(0)
            } else {
              // Otherwise the failing index is discarded and recovery resumes just past the
              // previous index's last entry.
              deleteKeyIndex(keyIndex)
              val lastEntry = preEntry.getValue.lastEntry
              recoverPhyOffset = lastEntry.startPartitionOffset + lastEntry.msgNum
              logicalRcyOffset = lastEntry.logicOffset + lastEntry.msgNum
            }
            warn(("Found invalid offset for target offset %d, indexLoadPoint %d for index %s topic %s. Exception is %s, " +
              "Resetting physical recover point to %d, logical recover point to %d.")
              .format(targetOffset, indexLoadPoint,keyName, topicPartition, e.getMessage, recoverPhyOffset, logicalRcyOffset))
          case outOfRangeOffset: OffsetOutOfRangeException =>
            val lastEntry = keyIndex.lastEntry
            // Past the end: recovery resumes just past this index's last entry, for both physical
            // and logical offsets.
            recoverPhyOffset = lastEntry.startPartitionOffset + lastEntry.msgNum
            logicalRcyOffset = lastEntry.logicOffset + lastEntry.msgNum
            warn(("Found Out of range offset for target offset %d, indexLoadPoint %d for index %s topic %s." +
              "Resetting physical recover point to %d, logical recover point to %d.")
              .format(targetOffset, indexLoadPoint, keyName, topicPartition, recoverPhyOffset, logicalRcyOffset))
        }finally {
          // Runs on every path so the counter matches whatever indexes remain.
          updateLastLogicalOffset()
        }
      }
      (logicalRcyOffset, recoverPhyOffset)
    }
  }

  def truncateFullyAndStartAt(targetOffset: Long): Unit = {
    if(targetOffset < 0)
      throw new IllegalArgumentException("Cannot truncate to a negative offset (%d)."
        .format(targetOffset))
    lock synchronized {
      // The values are copied to a list first, so removal does not disturb iteration.
      val deleteIndexes = indexes.values().asScala.toList
      deleteIndexes.foreach(index => {
        indexes.remove(index.baseOffset)
        index.delete()})
      val keyIndexFile = Log.keyIndexFilename(new File(keyPath), targetOffset)
      // This new index is sized by maxKeyIndexSize, while roll uses keyIndexConfig.keyIndexBytes.
      val keyIndex = new KeyIndex(keyIndexFile, targetOffset, keyIndexConfig.randomKeyIndexRollJitterMs, maxKeyIndexSize)
      indexes.put(keyIndex.baseOffset, keyIndex)
      updateLastLogicalOffset()
    }
  }

  def truncateFully(): Unit = {
    lock synchronized {
      // Restarts at the current first base offset and needs a non-empty map.
      truncateFullyAndStartAt(indexes.firstEntry().getValue.baseOffset)
    }
  }

  /**
    * 删除第一个物理offset大于给定物理offset的key index，并将剩余的最后一个key index截断到给定物理offset
    *
    * @return 截断后下一个逻辑offset
    */
  def truncateToPhysicalOffset(targetOffset: Long, physicalPosition: Int): Long = {
    info("Truncating index %s for topic %s to physical offset %d."
      .format(keyName, topicPartition, targetOffset))
    if(targetOffset < 0)
      throw new IllegalArgumentException("Cannot truncate to a negative physical offset (%d)."
        .format(targetOffset))
    lock.synchronized {
      // Candidates start after the target, or carry a negative start from the default entry of an
      // empty index.
      val deleteableIndexes = indexes.values.asScala.filter(index => index.firstEntry.startPartitionOffset > targetOffset
        || index.firstEntry.startPartitionOffset < 0 /*当没有消息时，使用了默认的keyIndexEntry*/)
      var lastKeyIndex: KeyIndex = null
      // If every index qualifies, the highest one is kept and truncated instead, so the chain
      // keeps an index.
      if (deleteableIndexes.size == indexes.size()){
        lastKeyIndex = deleteableIndexes.takeRight(1).head
        deleteableIndexes.dropRight(1).foreach(deleteKeyIndex)
      }else {
        deleteableIndexes.foreach(deleteKeyIndex)
        lastKeyIndex = getLastIndex()
      }

      lastKeyIndex.truncateToPhysicalOffset(targetOffset, physicalPosition)
      updateLastLogicalOffset()
      // The next logical offset after truncation, one past the last covered offset.
      lastKeyIndex.lastEntry.logicOffset +  lastKeyIndex.lastEntry.msgNum
    }
  }

  def deleteKeyIndex(keyIndex: KeyIndex): Unit = {
    lock synchronized {
      indexes.remove(keyIndex.baseOffset)
      keyIndex.delete()
      // The counter is recomputed because the removed index may have been the last one.
      updateLastLogicalOffset()
    }
  }

  /**
    * Search the key index by timestamp.
    *
    * Returns the first key index whose last entry's timestamp is not smaller than the target timestamp,
    * or null if there is no key index or no such key index.
    */
  def findIndexByTimestamp(targetTimestamp: Long): KeyIndex = {
    // Snapshot in base order; the search relies on last-entry timestamps that never decrease,
    // which append enforces.
    val original = indexes.values.asScala.toBuffer
    if(original.isEmpty)
      return null

    //fast check using the first index
    if (original.head.lastEntry.timestamp >= targetTimestamp)
      return original.head

    var lo = 0
    var hi = original.length - 1
    while (lo < hi) {
      // Rounding up keeps mid > lo, so `lo = mid` always advances.
      val mid = ceil(lo / 2.0 + hi / 2.0).toInt
      if (original(mid).lastEntry.timestamp > targetTimestamp)
        hi = mid - 1
      else if (original(mid).lastEntry.timestamp >= targetTimestamp)
        hi = mid - 1
      else
        lo = mid
    }
    // lo ends at the last index older than the target. Example: timestamps 10, 20, 30 and target
    // 25 end with lo = 1, returning the index at 30; if every index is older, the result is null.
    if (lo < original.length - 1) original(lo + 1) else null
  }

  def truncateIndexesBeginWithPhysicOffset(startOffset: Long): Unit = {
    lock synchronized {
      //获取从头开始第一个物理offset小于startOffset且非空的key index
      val deletableIndexes = indexes.asScala.values.toBuffer.takeWhile { index => {
          index.firstEntry.startPartitionOffset < startOffset && index.entries > 0
        }
      }
      if (deletableIndexes.nonEmpty) deleteIndexes(deletableIndexes)
    }
  }


  /**
    * Delete old key index according to the configured retention.time or retention.bytes.
    * @return the number of deleted key indexes
    */
  def deleteOldIndexes(now: Long): Int = {
    // Sum of both passes; the byte pass sees what the time pass left.
    deleteRetentionMsReachedIndexes(now) + deleteRetentionBytesReachedIndexes()
  }

  private def deleteRetentionMsReachedIndexes(startMs: Long): Int = {
    // A negative retention setting disables this pass.
    if (keyIndexConfig.keyIndexRetentionMs < 0)
      return 0
    val indexList = indexes.values().asScala.toBuffer
    // 从本地保留的第一个Index开始算起，遇到某个Index没有达到retention.ms中断
    val deletableIndexes = indexList.takeWhile(index => {
      (startMs - index.largestTimestamp) > keyIndexConfig.keyIndexRetentionMs && index.entries > 0
    })
    deleteIndexes(deletableIndexes)
  }

  private def deleteRetentionBytesReachedIndexes(): Int = {
    if (keyIndexConfig.keyIndexRetentionBytes < 0)
      return 0
    val indexList = indexes.values().asScala.toBuffer
    val size = indexList.map(_.sizeInBytes).sum
    if (size < keyIndexConfig.keyIndexRetentionBytes)
      return 0
    var diff = size - keyIndexConfig.keyIndexRetentionBytes
    var numToDelete = 0
    // Deletes from the oldest until the excess is covered. Sizes 40, 40, 40 with a limit of 70
    // give an excess of 50, so two are deleted; a size exactly at the limit deletes none.
    while (diff > 0){
      val index = indexList(numToDelete)
      diff -= index.sizeInBytes
      numToDelete += 1
    }
    deleteIndexes(indexList.take(numToDelete))
  }

  private[log] def deleteIndexes(toDeleteList: mutable.Buffer[KeyIndex]): Int ={
    lock synchronized {
      // Entries already gone from the map are skipped and not counted.
      val deletableList = toDeleteList.filter(index => indexes.containsKey(index.baseOffset))
      //如果要删除所有索引文件,则先roll一个新的
      if (deletableList.size == indexes.size())
        // When the last index has entries, roll leaves a fresh index at lastLogicalOffset + 1 that
        // survives the deletion.
        roll()
      deletableList.foreach(deleteKeyIndex)
      deletableList.size
    }
  }

  /**
    * 强制文件系统同步，从包含fromOffset的keyIndex开始的所有Index文件
    * @return 下一个待flush的offset
    */
  def flush(fromOffset: Long): Long = {
    if (fromOffset > lastLogicalOffset.get())
      // Nothing at or past this offset is written; the next offset is returned.
      return lastLogicalOffset.get() + 1

    val unflushIndexes = keyIndexes(fromOffset, Long.MaxValue)
    // The next offset to flush is just past the last entry of the highest index.
    val nextOffset = unflushIndexes.last.lastEntry.logicOffset + unflushIndexes.last.lastEntry.msgNum
    unflushIndexes.foreach(_.flush())
    lastFlushedMs.set(Time.SYSTEM.milliseconds)
    nextOffset
  }

  def close(): Unit = {
    // Closes every index; the mapped result is discarded.
    indexes.asScala.map {
      case (baseOffset, index) => index.close()
    }
  }
}
