/*
 * Defines the wire layout of the DeleteIndexes response and builds its Struct: a top-level error
 * code, then an array with one entry per topic, partition and index, each carrying its own code.
 */
package org.apache.kafka.common.requests

import org.apache.kafka.common.TopicPartitionIndex
import org.apache.kafka.common.protocol.types.Type.{INT16, INT32, STRING}
import org.apache.kafka.common.protocol.types.{ArrayOf, Field, Schema, Struct}

import scala.collection.JavaConverters._

/**
 * The fork's answer of a broker to DeleteIndexes: an error code for the whole request and one per
 * index of a partition.
 */
class DeleteIndexesResponse(val errorCode: Short, val responses: java.util.Map[TopicPartitionIndex, java.lang.Short])
  extends AbstractResponse(DeleteIndexesResponse.toStruct(errorCode, responses))

object DeleteIndexesResponse {
  private val IndexSchema = new Schema(new Field("topic", STRING), new Field("partition", INT32),
    new Field("index", STRING), new Field("error_code", INT16))
  val Schema = new Schema(new Field("error_code", INT16), new Field("responses", new ArrayOf(IndexSchema)))

  private def toStruct(errorCode: Short, responses: java.util.Map[TopicPartitionIndex, java.lang.Short]): Struct = {
    val struct = new Struct(Schema).set("error_code", errorCode)
    // Each map entry becomes a child struct built from the responses field's element schema, so
    // the map's iteration order sets the array order.
    struct.set("responses", responses.asScala.map { case (tpi, error) =>
      struct.instance("responses").set("topic", tpi.topic).set("partition", tpi.partition).set("index", tpi.index).set("error_code", error)
    }.toArray[AnyRef])
  }
}
