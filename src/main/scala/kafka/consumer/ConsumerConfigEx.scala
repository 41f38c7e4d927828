package kafka.consumer

/**
 * The fork's members of the ConsumerConfig object: the SSL client config shared in the process,
 * null until set.
 */
trait ConsumerConfigEx {
  implicit class ConsumerConfigObjectEx(consumerConfig: ConsumerConfig.type) {
    def SslConfig: java.util.Map[String, _] = ConsumerConfigEx.sslConfig

    def setSslConfig(config: java.util.Map[String, _]): Unit = ConsumerConfigEx.sslConfig = config
  }
}

object ConsumerConfigEx {
  @volatile private var sslConfig: java.util.Map[String, _] = null
}
