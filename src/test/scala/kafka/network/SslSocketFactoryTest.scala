/*
 * Checks SslSocketFactory against a local SSL cluster. The factory is configured once from the
 * client SSL properties, with a cipher list holding one valid and one unknown suite. It must
 * negotiate TLSv1.2 with the valid suite and fail the handshake against a server that offers
 * neither listed suite. When nothing listens, it must report a fixed message.
 */
package kafka.network

import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.{KeyManagerFactory, SSLContext, SSLHandshakeException, SSLServerSocket}

import kafka.LocalCluster
import kafka.consumer.ConsumerConfig
import org.apache.kafka.common.config.ConfigDef
import org.apache.kafka.common.utils.Utils
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

object SslSocketFactoryTest {
  val cluster = new LocalCluster("ssl-cluster", 22183, 29096, 29097)
  @BeforeClass def start(): Unit = {
    cluster.run("start")
    val props = Utils.loadProps(cluster.clientSsl.getPath)
    // The unknown suite name does not stop configuration, and the valid suite is the one
    // negotiated.
    props.put("ssl.cipher.suites", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_NOT_A_SUITE")
    ConsumerConfig.setSslConfig(new ConfigDef().withClientSslSupport().parse(props))
    SslSocketFactory.configure()
  }
  @AfterClass def stop(): Unit = cluster.run("stop")
}

class SslSocketFactoryTest {
  import SslSocketFactoryTest.cluster

  @Test
  def connectsWithTheConsumerSslConfig(): Unit = {
    val socket = SslSocketFactory.getSocket(InetAddress.getByName("127.0.0.1"), 29097, 5000)
    try {
      socket.startHandshake()
      assertEquals("TLSv1.2", socket.getSession.getProtocol)
      assertEquals("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", socket.getSession.getCipherSuite)
    } finally socket.close()
  }

  @Test
  def failsWithoutASharedSuiteOrAServer(): Unit = {
    val keyStore = KeyStore.getInstance("JKS")
    keyStore.load(new FileInputStream(new java.io.File(cluster.dir, "server.keystore.jks")), "cluster-pass".toCharArray)
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keyManagers.init(keyStore, "cluster-pass".toCharArray)
    val context = SSLContext.getInstance("TLSv1.2")
    context.init(keyManagers.getKeyManagers, null, null)
    // A server on a free local port uses the cluster's server keystore but offers only an AES-256
    // suite that the client list lacks.
    val server = context.getServerSocketFactory.createServerSocket(0).asInstanceOf[SSLServerSocket]
    server.setEnabledCipherSuites(Array("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"))
    // Accepts one connection so the client has a peer to handshake with; the exception from the
    // failed handshake on this side is ignored.
    val accept = new Thread(new Runnable { def run(): Unit = try server.accept().getInputStream.read() catch { case _: Exception => } })
    accept.start()
    val socket = SslSocketFactory.getSocket(InetAddress.getByName("127.0.0.1"), server.getLocalPort, 5000)
    try { socket.startHandshake(); fail("handshake without a shared cipher suite") }
    catch { case _: SSLHandshakeException => }
    finally { socket.close(); server.close() }

    // The server is closed by now, so the port has no listener and getSocket fails with its own
    // message.
    try { SslSocketFactory.getSocket(InetAddress.getByName("127.0.0.1"), server.getLocalPort, 5000); fail("connected to no server") }
    catch { case e: Exception => assertEquals("SSLSocket factory create socket exception.", e.getMessage) }
  }
}
