package examples

import java.net.InetAddress

import kafka.network.SslSocketFactory
import org.apache.kafka.common.config.{ConfigDef, SslConfigs}
import org.apache.kafka.common.utils.Utils

/**
 * Library example: opens an SSL socket to a broker's SSL listener with the SSL settings of a
 * consumer config file and prints the session's protocol and cipher suite.
 * Arguments: consumer-config host port
 */
object SslSocketExample {
  def main(args: Array[String]): Unit = {
    val sslConfig = new ConfigDef().withClientSslSupport().parse(Utils.loadProps(args(0)))
    SslSocketFactory.configure(sslConfig)
    val socket = SslSocketFactory.getSocket(InetAddress.getByName(args(1)), args(2).toInt, 5000)
    try {
      socket.startHandshake()
      println(s"connected to ${socket.getRemoteSocketAddress}: ${socket.getSession.getProtocol} ${socket.getSession.getCipherSuite}")
    } finally socket.close()
  }
}
