// Stand-in for the IDE platform API (com.intellij.openapi.application): one application per run.
package com.intellij.openapi.application

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities

class Application {
    /** Tests that need the plug-in's unit-test branches set this. */
    @Volatile
    var isUnitTestMode: Boolean = false

    val pooledThreads: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "pooled").apply { isDaemon = true }
    }

    fun executeOnPooledThread(action: Runnable): Future<*> = pooledThreads.submit(action)

    fun runWriteAction(action: Runnable) = action.run()

    fun invokeLater(action: Runnable) = SwingUtilities.invokeLater(action)
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication(): Application = application
}
