package kafka.admin

import org.apache.kafka.common.{Node, TopicPartition}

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
