package kafka.admin

import org.apache.kafka.common.protocol.ApiKeys
import org.apache.kafka.common.requests._
import org.apache.kafka.common.{Node, TopicPartition}

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * The fork's members of AdminClient: the partitions of each consumer group, keyed by
 * (group id, group state), and the groups of one partition.
 */
trait AdminClientEx {
  implicit class AdminClientExtension(adminClient: AdminClient) {
    /** the partitions that the members of each group are assigned or that it has committed offsets for */
    def getGroupAssignments(coordinator: Node, groupIds: List[String]): Map[(String, String), mutable.Set[TopicPartition]] =
      groupIds.map { groupId =>
        val summary = adminClient.describeConsumerGroup(groupId)
        val assigned = summary.consumers.getOrElse(Nil).flatMap(_.assignment)
        (groupId, summary.state) -> (mutable.Set[TopicPartition]() ++ assigned ++ adminClient.listGroupOffsets(groupId).keys)
      }.toMap

    /** The offset of each partition of the topics at a time (OffsetRequest.EarliestTime / LatestTime), asked of its leader. */
    def listOffsetsForTopics(topics: List[String], time: Long): Map[TopicPartition, Long] = {
      val metadata = send(adminClient.bootstrapBrokers.head, ApiKeys.METADATA, new MetadataRequest.Builder(topics.asJava))
        .asInstanceOf[MetadataResponse]
      val leaders = metadata.topicMetadata.asScala.toList.flatMap(topic => topic.partitionMetadata.asScala.map(partition =>
        new TopicPartition(topic.topic, partition.partition) -> partition.leader))
      leaders.groupBy(_._2).flatMap { case (leader, partitions) =>
        val request = new ListOffsetRequest.Builder().setTargetTimes(partitions.map(_._1 -> Long.box(time)).toMap.asJava)
        send(leader, ApiKeys.LIST_OFFSETS, request).asInstanceOf[ListOffsetResponse].responseData.asScala.map {
          case (topicPartition, data) => topicPartition -> data.offset.longValue
        }
      }
    }

    /** Kafka's own send of one request to a node, which AdminClient keeps private. */
    def send(target: Node, api: ApiKeys, request: AbstractRequest.Builder[_ <: AbstractRequest]): AbstractResponse =
      classOf[AdminClient].getMethod("kafka$admin$AdminClient$$send", classOf[Node], classOf[ApiKeys], classOf[AbstractRequest.Builder[_]])
        .invoke(adminClient, target, api, request).asInstanceOf[AbstractResponse]
  }

  implicit class AdminClientObjectEx(adminClient: AdminClient.type) {
    /** The groups of a partition; with filterDeadGroup, not those without live members (Empty or Dead). */
    def filterGroupsByTopicPartition(groupAssignmentMap: mutable.Map[(String, String), mutable.Set[TopicPartition]],
                                     topicPartition: TopicPartition, filterDeadGroup: Boolean): List[String] =
      groupAssignmentMap.collect {
        case ((groupId, state), partitions) if partitions.contains(topicPartition) &&
          !(filterDeadGroup && (state == "Empty" || state == "Dead")) => groupId
      }.toList.distinct
  }
}
