package org.apache.kafka.common.errors

/** A produced record carries an offset that the partition already holds. */
class OffsetDuplicateException(message: String) extends ApiException(message)
