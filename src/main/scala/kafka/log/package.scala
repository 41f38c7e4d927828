/*
 * Puts the implicit extensions of several traits in scope throughout the kafka.log package.
 */
package kafka

import kafka.admin.AdminClientEx
import kafka.server.KafkaConfigEx
import kafka.utils.ZkUtilsEx
import org.apache.kafka.common.TopicPartitionEx

package object log extends KafkaConfigEx with LogConfigEx with AdminClientEx with TopicPartitionEx with ZkUtilsEx
