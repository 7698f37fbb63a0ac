package Utils

import java.util.concurrent.{ExecutorService, Executors}

/**
 * Makes the local job queue: a pool of jobs daemon threads, shared until closeQFactory shuts it.
 */
object JobQMaker {
  var jobs = 1
  private var pool: ExecutorService = null

  def newQ: ExecutorService = synchronized {
    if (pool == null) pool = Executors.newFixedThreadPool(jobs, (r: Runnable) => {
      val t = new Thread(r)
      t.setDaemon(true)
      t
    })
    pool
  }

  def closeQFactory = synchronized {
    if (pool != null) pool.shutdown()
    pool = null
  }
}
