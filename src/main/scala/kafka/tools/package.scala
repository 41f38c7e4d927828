/*
 * Makes the ZooKeeper, admin, truncate, client-util and consumer-config extensions implicitly
 * available across kafka.tools.
 */
package kafka

import kafka.admin.{AdminClientEx, AdminClientTruncateEx, AdminUtilsEx}
import kafka.client.ClientUtilsEx
import kafka.consumer.ConsumerConfigEx
import kafka.utils.ZkUtilsEx

package object tools extends ZkUtilsEx with AdminUtilsEx with AdminClientEx with AdminClientTruncateEx
  with ClientUtilsEx with ConsumerConfigEx
