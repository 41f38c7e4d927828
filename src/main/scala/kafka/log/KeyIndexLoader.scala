/*
 * Runs a fixed set of background threads that rebuild key indexes for the logs in the shared pool,
 * each thread claiming partitions by hash. Each round calls recoverFromOffset on every owned,
 * unfinished log from its indexLoadPoint, passing maxLoadPerTime, and sleeps if nothing advanced.
 * Shutdown waits for owned logs to finish unless the last round failed.
 */
package kafka.log

import kafka.utils.{Logging, Pool, ShutdownableThread}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.utils.Utils

class KeyIndexLoader(val logs: Pool[TopicPartition, Log],
               numThreads: Int = 8,
               maxLoadPerTime: Long = 1024,
               loadIdleTimeMs: Long = 100L) extends Logging {

  /**
   * Ids 0 until numThreads match the modulo in isOwnLog, so each log with a non-empty
   * keyIndexTable is owned by exactly one thread.
   */
  private val loaderThreads: scala.collection.immutable.IndexedSeq[KeyIndexLoaderThread] = (0 until numThreads).map(i => new KeyIndexLoaderThread(i))

  def startup(): Unit = {
    info("Starting the index loader")
    loaderThreads.foreach(_.start())
  }

  def shutdown():Unit = {
    info("Shutting down the index loader.")
    loaderThreads.foreach(_.shutdown())
  }

  private class KeyIndexLoaderThread(threadId: Int) extends ShutdownableThread(name = "kafka-index-loader-thread-" + threadId, isInterruptible = false) {
    @volatile private var lastRoundFailed = false

    /**
     * Utils.abs keeps the hash non-negative for the modulo, e.g. hash -13 with 8 threads gives 13
     * % 8 = 5, so thread 5 owns it.
     */
    def isOwnLog(topicPartition: TopicPartition, log: Log):Boolean = Utils.abs(topicPartition.hashCode) % numThreads == threadId && !log.keyIndexTable.isEmpty
    def isLoadFinished(log: Log):Boolean = log.indexLoadPoint >= log.logEndOffset

    override def doWork(): Unit = {
      var loadedNum = 0L
      try {
        for ((topicPartition, log) <- logs) {
          if (isOwnLog(topicPartition, log) && !isLoadFinished(log))
            loadedNum += doIndexLoad(log)
        }

        // nothing was loaded in this round, so back off before the next one
        if (loadedNum == 0)
          Thread.sleep(loadIdleTimeMs)
        lastRoundFailed = false
      } catch {
        // A failure ends only this round; the flag lets awaitLoadFinish stop waiting, and the next
        // successful round clears it.
        case e: Throwable =>
          lastRoundFailed = true
          error("Error while loading index, thread id %d ".format(threadId), e)
      }
    }

    def doIndexLoad(log: Log): Long = {
      log.recoverFromOffset(log.indexLoadPoint, maxLoadPerTime)
    }

    /**
      * Waits for the index load of this thread's logs to finish before stopping the thread; a load
      * whose last round failed is not waited for.
      */
    override def shutdown(): Unit = {
      awaitLoadFinish()
      initiateShutdown()
      awaitShutdown()
    }

    def awaitLoadFinish(): Unit = {
      var isFinish = false
      // Rechecks every owned log each pass, polling every 500 ms.
      while(!isFinish && !lastRoundFailed) {
        isFinish = true
        for ((topicPartition, log) <- logs) {
          if (isOwnLog(topicPartition, log) && !isLoadFinished(log))
            isFinish = false
        }
        if (!isFinish)
          Thread.sleep(500L)
      }
    }
  }

}
