package Utils

import java.io.{File, RandomAccessFile}
import java.nio.channels.{FileLock, OverlappingFileLockException}

/**
 * A file lock in tmpdir named after program and instance, so that only one such run goes at a time.
 */
trait RunLockGenerator extends JobQContainer {
  def program: String

  private var runLock: FileLock = null

  def setupRunLock() {
    val f = new File(tmpdir.value, program + (if (instance.value == "") "" else "-" + instance.value) + ".lock")
    val channel = new RandomAccessFile(f, "rw").getChannel
    val lock = try channel.tryLock() catch { case _: OverlappingFileLockException => null }
    if (lock == null) {
      channel.close()
      throw new Fatal("another run holds the lock " + f)
    }
    runLock = lock
  }

  def closeRunLock() {
    if (runLock != null) runLock.channel.close()
    runLock = null
  }
}
