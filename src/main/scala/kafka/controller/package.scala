/*
 * Puts the KafkaConfigEx and ZkUtilsEx implicits in scope throughout package kafka.controller.
 */
package kafka

import kafka.server.KafkaConfigEx
import kafka.utils.ZkUtilsEx

package object controller extends KafkaConfigEx with ZkUtilsEx
