/*
 * Index entry that also records start partition offset, physical position, append size and message
 * count besides its key and value.
 */
package kafka.log

/** Index entries mapping logical offsets to timestamp
  */
sealed case class KeyIndexOffset(logicOffset: Long,
                                 startPartitionOffset: Long,
                                 physicalPosition: Int,
                                 appendSize: Int,
                                 msgNum: Int,
                                 timestamp: Long) extends IndexEntry {

  /**
   * Key and value are the reverse of IndexTimestampOffset, which keys on timestamp.
   */
  override def indexKey: Long = logicOffset
  override def indexValue: Long = timestamp

}
