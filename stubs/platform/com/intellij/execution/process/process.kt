// Stand-in for the IDE platform API (com.intellij.execution.process): the pool for blocking I/O.
package com.intellij.execution.process

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ProcessIOExecutorService {
    /** A cached pool of daemon threads (a ThreadPoolExecutor). */
    @JvmField
    val INSTANCE: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "process-io").apply { isDaemon = true }
    }
}
