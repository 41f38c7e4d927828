package kafka

import kafka.server.KafkaConfigEx

package object log extends KafkaConfigEx with LogConfigEx
