package kafka.admin

import kafka.utils.{Json, ZkUtils}

/**
 * The fork's members of AdminUtils.
 */
trait AdminUtilsEx extends kafka.utils.ZkUtilsEx {
  implicit class AdminUtilsExtension(adminUtils: AdminUtils.type) {

    /** Kafka's own replicaIndex, which Kafka keeps private. */
    def replicaIndex(firstReplicaIndex: Int, secondReplicaShift: Int, replicaIndex: Int, nBrokers: Int): Int = {
      val method = adminUtils.getClass.getMethod("kafka$admin$AdminUtils$$replicaIndex",
        Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE)
      method.invoke(adminUtils, Int.box(firstReplicaIndex), Int.box(secondReplicaShift), Int.box(replicaIndex),
        Int.box(nBrokers)).asInstanceOf[Integer]
    }

    /** Asks the controller to delete the partitions of a topic from newPartitionCount on. */
    def delPartitions(zkUtils: ZkUtils, topic: String, newPartitionCount: Int): Unit = {
      val partitions = zkUtils.getPartitionsForTopics(Seq(topic)).getOrElse(topic, Nil).filter(_ >= newPartitionCount).sorted
      if (newPartitionCount <= 0 || partitions.isEmpty)
        throw new AdminOperationException(s"Topic $topic has no partitions from $newPartitionCount on to delete")
      zkUtils.createPersistentPath(ZkUtils.getDeletePartitionsPath(topic), Json.encode(Map("version" -> 1, "partitions" -> partitions)))
    }
  }
}
