// Stand-in for the IDE platform API (com.intellij.execution.process): the executor for blocking I/O.
package com.intellij.execution.process

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The platform's executor pools many threads; this one has one thread.
 */
object ProcessIOExecutorService {
    /** One daemon thread that runs the tasks in the order they were submitted. */
    @JvmField
    val INSTANCE: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "process-io").apply { isDaemon = true }
    }
}
