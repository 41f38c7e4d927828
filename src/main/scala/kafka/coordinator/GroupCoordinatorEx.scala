package kafka.coordinator

/**
 * The fork's members of the GroupCoordinator object.
 */
trait GroupCoordinatorEx {
  implicit class GroupCoordinatorObjectEx(coordinator: GroupCoordinator.type) {
    /** the consumer group under which ClusterBackup commits its offsets */
    val ClusterBackupConsumerGroupName = "__cluster_backup"
  }
}
