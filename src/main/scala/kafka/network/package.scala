/*
 * Brings the consumer-config and SslFactory extensions into scope across kafka.network.
 */
package kafka

import kafka.consumer.ConsumerConfigEx
import org.apache.kafka.common.security.ssl.SslFactoryEx

package object network extends ConsumerConfigEx with SslFactoryEx
