package kafka.log

import java.io.File

import kafka.admin.AdminClient
import kafka.common.TopicAndPartition
import kafka.utils.{ConsumerUtil, Scheduler, ZkUtils, threadsafe}
import kafka.utils.CoreUtils.inWriteLock
import org.apache.kafka.common.utils.Time
import org.apache.kafka.common.{TopicPartition, TopicPartitionIndex}

import scala.collection.mutable

/**
 * An append-only log for storing messages. Besides the plain retention rules, this Log can delete old log segments
 * according to the offsets committed by the consumer groups, and it uses the LogManager and its ReplicaManager
 * to check the high watermark and to checkpoint the index recovery points before deleting.
 *
 * A log is a sequence of messages identified by their offset in the partition. This class manages
 * the log for a single partition only.
 *
 * A log currently is broken into one or more segments. Each segment has a base offset equal to the offset of the
 * earliest message in the segment file.
 *
 * @param dirEx The directory in which this log is kept
 * @param configEx The log configuration settings
 * @param recoveryPointEx The offset at which to begin recovery--i.e. the first offset which has not been flushed to disk
 * @param scheduler The thread pool scheduler used for background actions
 * @param time The time instance used for checking the clock
 * @param zkUtils Used to look up the consumer groups of the topic and their committed offsets
 * @param indexesRecoveryPointEx The recovery points of the key indexes
 * @param indexLoadPointEx The offset up to which the key indexes have been loaded
 * @param keyIndexConfig The key index configuration settings
 * @param logManager LogManager to look up the replica and to checkpoint the index recovery points
 */
@threadsafe
class LogEx(dirEx: File,
            configEx: LogConfig,
            recoveryPointEx: Long = 0L,
            scheduler: Scheduler,
            time: Time = Time.SYSTEM,
            zkUtils: ZkUtils = null,
            indexesRecoveryPointEx: mutable.Map[TopicPartitionIndex,(Long,Long)] = mutable.Map.empty,
            indexLoadPointEx: Long = 0L,
            keyIndexConfig :KeyIndexConfig = KeyIndexConfig(),
            logManager: LogManager) extends Log(dirEx,
  configEx, recoveryPointEx, scheduler, time, indexesRecoveryPointEx, indexLoadPointEx, keyIndexConfig, zkUtils) {

  // when set, dead consumer groups are always filtered out, whatever the topic config says
  private var manuallyTriggerFilterDeadGroup = false

  override def deleteOldSegments(groupAssignmentMap: mutable.Map[(String, String), mutable.Set[TopicPartition]]): Int = {
    // When the cleanup policy does not include delete, no segment is removed by time or by size.
    if (!config.delete) return 0
    deleteRetenionMsBreachedSegments(groupAssignmentMap) + deleteRetentionSizeBreachedSegments(groupAssignmentMap)
  }

  /**
   * Once set, this stays on for the life of this log object; nothing shown here clears it.
   */
  def enableFilterDeadGroup = {
    manuallyTriggerFilterDeadGroup = true
  }

  /**
   * The manual switch can only turn filtering on. It can never turn off a topic that already asks
   * for it.
   */
  def whetherFilterDeadGroup(filterDeadGroup: Boolean): Boolean = {
    if (manuallyTriggerFilterDeadGroup) {
      manuallyTriggerFilterDeadGroup
    } else {
      filterDeadGroup
    }
  }

  /**
   * Find the minimum committed offset of one tp over all its consumer groups,
   * -1 if one of the groups has no committed offset for it
   */
  def findMinCommitOffset(topicPartition: TopicPartition, allNewConsumerGroups: List[String]): Long = {
    // If no group is found, the result stays Long.MaxValue, which the filter treats as "nothing
    // may be deleted".
    var consumerMinOffset = Long.MaxValue
    val consumerGroups: collection.Set[String] =
      super.zkUtils.getAllConsumerGroupsForTopicEx(topicPartition.topic)
    // Groups come from both the assignment map and ZooKeeper, so a group known to only one source
    // still counts.
    val allConsumerGroups = allNewConsumerGroups ++ consumerGroups
    // in case one consumer group subscribed to multiple topics, we need the distinct
    for (groupName <- allConsumerGroups.distinct) {
      debug(s"retrieve minist offset of topicPartition $topicPartition for group $groupName ")
      val tpObj = TopicAndPartition(topicPartition.topic(), topicPartition.partition())
      val topicParitions  = Seq(tpObj)
      val offset = ConsumerUtil.getPartitionOffsets(super.zkUtils,groupName ,topicParitions).get(tpObj) match {
        case Some(commitOffset) =>
          commitOffset
        case None =>
          // A group with no committed offset yields -1, which becomes the minimum and blocks
          // deletion for the whole partition.
          -1
      }
      // offset commited
      if (offset < consumerMinOffset) {
        consumerMinOffset = offset
      }
    }
    consumerMinOffset
  }

  def filterDeleteSegmentByConsumerGroup(minOffset: Long, deleteble: Iterable[LogSegment]): Iterable[LogSegment] = {

    // MaxValue means no group was found and -1 means some group never committed, so both keep
    // every segment.
    if (minOffset == Long.MaxValue || minOffset == -1L) {
      info("Can not find the commit offset for partition %s maybe not consumed or timeout, so can't delete Log Segment"
        .format(topicPartition))
      Nil
    } else {
      info("Begin to filter segment for %s according to minoffset: %d".format(topicPartition.toString, minOffset))
      // Every group has consumed up to the log end, so all candidates may go.
      if (minOffset >= logEndOffset) {
        deleteble
      } else {
        var newDeleteable: List[LogSegment] = Nil
        // Candidates must be in offset order. Only the leading run wholly below minOffset is kept;
        // for example, with minOffset 500 and last offsets 199, 399 and 599, the first two are
        // kept.
        for (s <- deleteble) {
          if(s.lastOffset < minOffset)
            newDeleteable = newDeleteable :+ s
          else return newDeleteable
        }
        newDeleteable
      }
    }
  }

  /**
   * Retrive the consumer groups of topicPartition, dead groups filtered out if asked for
   */
  def getFilteredConsumerGroups(groupAssignmentMap: mutable.Map[(String,String),mutable.Set[TopicPartition]],
                                topicPartition: TopicPartition, filterDeadGroup: Boolean): List[String] = {
    if (groupAssignmentMap.isEmpty) {
      List.empty[String]
    } else {
      AdminClient.filterGroupsByTopicPartition(groupAssignmentMap, topicPartition, whetherFilterDeadGroup(filterDeadGroup))
    }
  }

  /**
   * Delete any log segments matching the given predicate function and,
   * if isCommitOffsetEnable, consumed by all consumer groups
   */
  def deleteOldSegments(predicate: LogSegment => Boolean, isCommitOffsetEnable: Boolean,
                        groupAssignmentMap: mutable.Map[(String, String), mutable.Set[TopicPartition]]): Int = {
    var numToDelete = 0
    var minOffset: Long = Long.MaxValue
    var deletable: Iterable[LogSegment] = null
    // The ZooKeeper and group lookups run between the two locked sections, so the log lock is not
    // held during them.
    lock synchronized {
      deletable = deletableSegments(predicate)
      numToDelete = deletable.size
    }
    /**
     * if delete segment according consumer offset is enable,
     * findMinCommitOffset gets the commit offset of all
     * consumer groups of the partition
     */
    // TODO ,if one partition has so many consumer offset,filter will take very log time?
    // in such case,we shall make it configurable or introduce another mechanism
    if (numToDelete > 0 && isCommitOffsetEnable) {
      val filteredAssignmentMap = getFilteredConsumerGroups(groupAssignmentMap, topicPartition,
        config.deletionFilterDeadGroupEnable)
      minOffset = findMinCommitOffset(topicPartition, filteredAssignmentMap)
      debug(s"the minOffset for topic ${topicPartition.topic} partition ${topicPartition.partition} is $minOffset")
    }
    lock synchronized {
      if (numToDelete > 0) {
        if (isCommitOffsetEnable) {
          // nothing is deleted this time if no segment is consumed by all consumer groups
          deletable = filterDeleteSegmentByConsumerGroup(minOffset, deletable)
          if (deletable.size <= 0) {
            return 0
          }
        }

        // Trailing segments that the key index loader has not passed yet are dropped. Trimming
        // from the tail keeps the remaining set a contiguous prefix.
        if (numToDelete > 0 && !keyIndexTable.isEmpty && indexLoadPoint <= deletable.last.lastOffset) {
          while (deletable.nonEmpty && indexLoadPoint <= deletable.last.lastOffset) {
            warn(s"segment ${deletable.last.baseOffset} to delete of topic-partition ${topicPartition} doesn't load completed by index loader. It will not be deleted this time.")
            deletable = deletable.init
          }
          if (deletable.size <= 0) {
            return 0
          }
        }

        // make sure the hw bigger than the last offset to be deleted
        // to avoid consumer clients reset offset
        if (numToDelete > 0 && !keyIndexTable.isEmpty) {
          val replica = logManager.replicaManager.getReplica(topicPartition.getTP)
          replica match {
            case Some(replica) => {
              val hwPoint = replica.highWatermark.messageOffset
              // Any segment reaching the high watermark is kept. For example, with hw 1000, a
              // segment ending at 1200 is dropped from the list, and so is any before it that ends
              // at or above 1000.
              while (deletable.nonEmpty && hwPoint <= deletable.last.lastOffset) {
                warn(s"segment ${deletable.last.baseOffset} to delete of topic-partition ${topicPartition}" +
                  s" should notbe delete because of its last offset ${deletable.last.lastOffset} is larger " +
                  s"than its high water${hwPoint}")
                deletable = deletable.init
              }
            }
            case None => //skip
          }
        }

        // Flush and checkpoint before delete segments in case unclean shutdown
        // We must make sure  recoverpoingPoint and indexRecoveryPoint should  less or equal than
        // the deleteable's first  segment base offset

        flushIndexes()
        logManager.checkpointRecoveryPointOffsetsByIndex()
        // The count is recomputed after filtering, and this is the number returned.
        numToDelete = deletable.size
        // we must always have at least one segment, so if we are going to delete all the segments, create a new one first
        if (segments.size == numToDelete) {
          roll()
        }
        //truncate index until the first offset of active segment
        truncateIndexBeginWith(logSegments.drop(deletable.size).head.baseOffset)
        // now remove the entries associated with the deletable from the memory mapping for the indexes
        deletable.foreach(deleteSegment)
      }
      numToDelete
    }
  }

  private def truncateIndexBeginWith(physicalOffset: Long) ={
    inWriteLock(deleteIndexLock) {
      keyIndexTable.values.toBuffer[KeyIndexQueue]
        .foreach(_.truncateIndexesBeginWithPhysicOffset(physicalOffset))
    }
  }

  /**
   * Deletes the segments breaching retention.ms. If retention by commit offset is enabled,
   * the segments older than retention.commitoffset.ms and consumed by all consumer
   * groups are deleted first.
   */
  def deleteRetenionMsBreachedSegments(groupAssignmentMap: mutable.Map[(String, String), mutable.Set[TopicPartition]]) : Int = {
    if (config.retentionMs < 0) return 0
    val startMs = time.milliseconds
    // Only segments aged within (retentionCommitOffsetMs, retentionMs] are selected here. With 1h
    // and 24h, a 5h-old segment goes only once consumed, while a 25h-old one is left to the plain
    // pass below.
    def shouldDelete(segment: LogSegment) =
      startMs - segment.largestTimestamp > config.retentionCommitOffsetMs &&
        startMs - segment.largestTimestamp <= config.retentionMs
    // according consumer time
    if (config.retentionCommitOffsetEnable && config.retentionCommitOffsetMs >=0){
      //check commitOffset retention parameter
      if (config.retentionCommitOffsetMs > config.retentionMs){
        warn("Retention.commitoffset.ms is larger then retention.ms, delete log segment according to commit offset is not enable. " +
          "Should specify the right parameter when creating topic :"+topicPartition.toString)
      }else {
        // Failures in the consumer-aware pass are logged so the plain retention pass still runs.
        // Its count is not added to the result.
        try {
          deleteOldSegments(shouldDelete, true, groupAssignmentMap)
        }catch {
          case ex : Throwable =>
            warn("Exception found when delete log segment according to commit offset: "+ex)
        }
      }
    }
    // The plain pass deletes by age alone, whatever the consumers have committed.
    deleteOldSegments(startMs - _.largestTimestamp > config.retentionMs,false, groupAssignmentMap)
  }

  private def deleteRetentionSizeBreachedSegments(groupAssignmentMap: mutable.Map[(String, String), mutable.Set[TopicPartition]]) : Int = {
    if(config.retentionSize < 0 || size < config.retentionSize) {
      return 0
    }
    // The predicate consumes diff, so it must see each segment once, oldest first. For example,
    // with size 1000, limit 600 and segments of 150, 200 and 300, the first two go (350), and 300
    // would overshoot the 400 excess.
    var diff = size - config.retentionSize
    def shouldDelete(segment: LogSegment) = {
      if(diff - segment.size >= 0) {
        diff -= segment.size
        true
      } else {
        false
      }
    }
    // With commit-offset retention on, size-based deletion also waits for every consumer group.
    deleteOldSegments(shouldDelete, config.retentionCommitOffsetEnable, groupAssignmentMap)
  }

}
