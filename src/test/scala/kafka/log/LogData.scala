package kafka.log

import java.io.File

import org.apache.kafka.common.record.{MemoryRecords, Record}
import org.apache.kafka.common.utils.Time

/** Log segments written with Kafka's LogSegment: one message set per message, its key as given. */
object LogData {
  def writeSegment(dir: File, baseOffset: Long, keys: Seq[String], timestamp: Long = System.currentTimeMillis): LogSegment = {
    dir.mkdirs()
    val segment = new LogSegment(dir, baseOffset, 4096, 1024 * 1024, 0L, Time.SYSTEM, false, 0, false)
    for ((key, i) <- keys.zipWithIndex) {
      val offset = baseOffset + i
      segment.append(offset, offset, timestamp, offset,
        MemoryRecords.withRecords(offset, Record.create(timestamp, key.getBytes("UTF-8"), s"value-$offset".getBytes("UTF-8"))))
    }
    segment.flush()
    segment
  }
}
