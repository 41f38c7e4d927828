package kafka.admin

/**
 * The fork's members of AdminUtils.
 */
trait AdminUtilsEx {
  implicit class AdminUtilsExtension(adminUtils: AdminUtils.type) {

    /** Kafka's own replicaIndex, which Kafka keeps private. */
    def replicaIndex(firstReplicaIndex: Int, secondReplicaShift: Int, replicaIndex: Int, nBrokers: Int): Int = {
      val method = adminUtils.getClass.getMethod("kafka$admin$AdminUtils$$replicaIndex",
        Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE)
      method.invoke(adminUtils, Int.box(firstReplicaIndex), Int.box(secondReplicaShift), Int.box(replicaIndex),
        Int.box(nBrokers)).asInstanceOf[Integer]
    }
  }
}
