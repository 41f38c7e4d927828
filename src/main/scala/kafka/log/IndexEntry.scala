package kafka.log

/**
 * The fork's index entry: an index entry maps a key to a value, both Long. It is not sealed, so
 * the key index entries (KeyIndexOffset, IndexTimestampOffset) can extend it.
 */
trait IndexEntry {
  def indexKey: Long
  def indexValue: Long
}
