package kafka.utils

/**
 * The fork's members of ZkUtils.
 */
trait ZkUtilsEx {
  implicit class ZkUtilsExtension(zkUtils: ZkUtils) {

    /** (broker id, number of replicas it holds over all topics) for every registered broker, fewest first. */
    def getFreeBrokerListByPartition(): List[(Int, Int)] = {
      val replicas = zkUtils.getReplicaAssignmentForTopics(zkUtils.getAllTopics()).values.flatten.toSeq
      val counts = replicas.groupBy(identity).mapValues(_.size)
      zkUtils.getSortedBrokerList().map(id => (id, counts.getOrElse(id, 0))).toList.sortBy(_._2)
    }
  }
}
