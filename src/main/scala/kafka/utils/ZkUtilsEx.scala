package kafka.utils

/**
 * The fork's members of ZkUtils.
 */
trait ZkUtilsEx extends kafka.coordinator.GroupCoordinatorEx {
  implicit class ZkUtilsExtension(zkUtils: ZkUtils) {

    /** (broker id, number of replicas it holds over all topics) for every registered broker, fewest first. */
    def getFreeBrokerListByPartition(): List[(Int, Int)] = {
      val replicas = zkUtils.getReplicaAssignmentForTopics(zkUtils.getAllTopics()).values.flatten.toSeq
      val counts = replicas.groupBy(identity).mapValues(_.size)
      zkUtils.getSortedBrokerList().map(id => (id, counts.getOrElse(id, 0))).toList.sortBy(_._2)
    }

    /**
     * The physical offset from which an index of a topic partition starts, kept in the node
     * <index path>/<partition>; Long.MaxValue when none is recorded.
     */
    def getStartLoadPoint(topic: String, index: String, partition: Int): Long =
      zkUtils.readDataMaybeNull(ZkUtils.getIndexPath(topic, index) + "/" + partition)._1.map(_.trim.toLong).getOrElse(Long.MaxValue)

    /** The old-consumer groups with offsets for the topic in ZooKeeper, but the cluster backup's. */
    def getAllConsumerGroupsForTopicEx(topic: String): Set[String] =
      zkUtils.getChildrenParentMayNotExist(ZkUtils.ConsumersPath).filter(group =>
        group != kafka.coordinator.GroupCoordinator.ClusterBackupConsumerGroupName &&
          zkUtils.pathExists(new ZKGroupTopicDirs(group, topic).consumerOffsetDir)).toSet

    /** an ephemeral node named path plus a sequence number, holding data; returns its path */
    def createSequentialEphemeralPath(path: String, data: String): String =
      zkUtils.zkClient.createEphemeralSequential(path, data, zkUtils.defaultAcls(path))
  }

  implicit class ZkUtilsObjectEx(zkUtils: ZkUtils.type) {
    /** the indexes of a topic are the children of /indexes/<topic> */
    val IndexesPath = "/indexes"

    def getIndexPath(topic: String, index: String): String = s"$IndexesPath/$topic/$index"

    /** a request to delete an index: /admin/delete_indexes/<topic>/<index> */
    def getDeleteIndexPath(topic: String, index: String): String = s"${ZkUtils.AdminPath}/delete_indexes/$topic/$index"

    /** a request to delete partitions of a topic: /admin/delete_partitions/<topic>, data {"version":1,"partitions":[...]} */
    def getDeletePartitionsPath(topic: String): String = s"${ZkUtils.AdminPath}/delete_partitions/$topic"
  }
}
