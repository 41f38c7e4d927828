/*
 * Index entry keyed by timestamp and valued by logical offset, with the physical offset carried
 * alongside.
 */
package kafka.log

sealed case class IndexTimestampOffset(indexTimestamp: Long,
                                       logicalOffset: Long,
                                       physicalOffset: Long) extends IndexEntry{
  override def indexKey: Long = indexTimestamp
  override def indexValue: Long = logicalOffset
}
