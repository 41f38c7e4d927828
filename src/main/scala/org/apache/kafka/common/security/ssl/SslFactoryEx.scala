package org.apache.kafka.common.security.ssl

/**
 * The fork's members of SslFactory: the configured cipher suites and protocols, which Kafka keeps
 * private (null when not configured).
 */
trait SslFactoryEx {
  implicit class SslFactoryExtension(sslFactory: SslFactory) {
    private def field(name: String): Array[String] = {
      val f = classOf[SslFactory].getDeclaredField(name)
      f.setAccessible(true)
      f.get(sslFactory).asInstanceOf[Array[String]]
    }

    def getCipherSuites: Array[String] = field("cipherSuites")

    def getEnabledProtocols: Array[String] = field("enabledProtocols")
  }
}
