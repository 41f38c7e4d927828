package kafka.client

import org.apache.kafka.common.protocol.SecurityProtocol

/**
 * The fork's members of the ClientUtils object.
 */
trait ClientUtilsEx {
  implicit class ClientUtilsObjectEx(clientUtils: ClientUtils.type) {
    /** the listener that the old clients (SimpleConsumer) connect to: they speak plaintext */
    def getSecurityProtocol(): SecurityProtocol = SecurityProtocol.PLAINTEXT
  }
}
