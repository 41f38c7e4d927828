/*
 * Keeps one shared client-mode SslFactory, set up by whichever configure overload runs first, and
 * uses it to open connected SSL sockets whose cipher suites are cut down to those both configured
 * and supported. A configure call must come before getSocket, because getSocket reads the factory
 * without a null check. Errors in either step are logged, then rethrown as a plain Exception
 * carrying only a message.
 */
package kafka.network

import java.net.{InetAddress, InetSocketAddress}

import javax.net.ssl.SSLSocket
import kafka.consumer.ConsumerConfig
import kafka.utils.Logging
import org.apache.kafka.common.network.Mode
import org.apache.kafka.common.security.ssl.SslFactory

object SslSocketFactory extends Logging {
  /**
   * Null until the first configure; once it is set, further configure calls do nothing, so the
   * first configuration wins.
   */
  private var sslFactory : SslFactory = null

  def configure(): Unit = {
    if(sslFactory == null) {
      try {
        sslFactory = new SslFactory(Mode.CLIENT)
        sslFactory.configure(ConsumerConfig.SslConfig)
      } catch {
        case e: Exception =>
          error("SSLSocket factory config exception", e)
          throw  new Exception("SSLSocket factory config exception.")
      }
    }
  }

  def configure(config: java.util.Map[String, _]): Unit = {
    if(sslFactory == null) {
      try {
        sslFactory = new SslFactory(Mode.CLIENT)
        sslFactory.configure(config)
      } catch {
        case e: Exception =>
          error("SSLSocket factory config exception", e)
          throw  new Exception("SSLSocket factory config exception.")
      }
    }
  }

  def getSocket(address: InetAddress, port: Int, timeout: Int): SSLSocket = {
    var socket: SSLSocket = null
    try {
      // The socket is created unconnected so that cipher suites and protocols are in place before
      // connect starts the handshake.
      socket = sslFactory.sslContext().getSocketFactory().createSocket().asInstanceOf[SSLSocket]
      val suits = filterCipherSuites(socket.getSupportedCipherSuites, sslFactory.getCipherSuites)
      socket.setEnabledCipherSuites(suits)
      socket.setEnabledProtocols(sslFactory.getEnabledProtocols)
      val remoteAddr = new InetSocketAddress(address, port);
      socket.connect(remoteAddr, timeout);
    } catch {
      case e: Exception => {
         // Closes the partly set up socket before rethrowing, so a failed connect leaves no open
         // socket behind.
         if (socket != null) socket.close
         error("SSLSocket factory create socket exception.", e)
         throw new Exception("SSLSocket factory create socket exception.")
      }
    }
    socket
  }

  /**
   * Returns the list of cipher suites to actually use:
   * the desired cipher suites that are also supported.
   *
   * @param supported List of cipher suites supported by the engine.
   * @param desired List of cipher suites requested by the configuration.
   * @return List of cipher suites to enable.
   */
  def filterCipherSuites(supported : Array[String],  desired: Array[String]) : Array[String] = {
    val desSet = new java.util.HashSet[String]()
    desired.foreach(desSet.add)
    val supportedSet = new java.util.HashSet[String]()
    supported.foreach(supportedSet.add)
    // Builds the intersection by copying the desired set and keeping only the supported entries;
    // desired {A,B} with supported {B,C} gives {B}. Duplicates collapse, and the output order
    // follows the HashSet, not either input.
    val toReturnSet = new java.util.HashSet(desSet)
    toReturnSet.retainAll(supportedSet)
    toReturnSet.toArray(Array.ofDim[String](toReturnSet.size()))
  }

}
