package examples

import kafka.admin.AdminUtilsExtend
import kafka.utils.ZkUtils

/**
 * Library example: creates topic A on the least-loaded brokers and topic B on brokers chosen
 * by CPU use (every broker at 20%), then prints both assignments.
 * Arguments: zookeeper-connect topicA topicB
 */
object AdminUtilsExtendExample {
  def main(args: Array[String]): Unit = {
    val Array(zkConnect, freeTopic, cpuTopic) = args
    val zkUtils = ZkUtils(zkConnect, 30000, 30000, false)
    try {
      AdminUtilsExtend.createTopicUseFreeBrokers(zkUtils, freeTopic, 3, 1)
      val cpuUtils = zkUtils.getSortedBrokerList().map(_ -> 0.2).toMap
      AdminUtilsExtend.createTopicByCpuUtilization(zkUtils, cpuTopic, 2, 1, cpuUtils)
      for ((tp, replicas) <- zkUtils.getReplicaAssignmentForTopics(Seq(freeTopic, cpuTopic)).toSeq.sortBy(_._1.toString))
        println(s"$tp replicas ${replicas.mkString(",")}")
    } finally zkUtils.close()
  }
}
