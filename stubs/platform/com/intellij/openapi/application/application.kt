// Stand-in for the IDE platform API (com.intellij.openapi.application): one application per run.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.BuildNumber
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class Application {
    /** Tests that need the plug-in's unit-test branches set this. */
    @Volatile
    var isUnitTestMode: Boolean = false

    val pooledThreads: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "pooled").apply { isDaemon = true }
    }

    fun executeOnPooledThread(action: Runnable): Future<*> = pooledThreads.submit(action)

    /**
     * Runs at once without the write lock, unlike the platform.
     */
    fun runWriteAction(action: Runnable) = action.run()
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication(): Application = application
}

class ApplicationInfo {
    /**
     * A fixed build, unlike the platform, which gives the running IDE's.
     */
    val build = BuildNumber("IC-241.1")

    /** The IDE's plug-in host: the system property "idea.plugins.host", by default the public marketplace. */
    val pluginManagerUrl: String get() = System.getProperty("idea.plugins.host", "https://plugins.jetbrains.com")

    companion object {
        private val instance = ApplicationInfo()

        @JvmStatic
        fun getInstance(): ApplicationInfo = instance
    }
}

object ReadAction {
    @JvmStatic
    fun nonBlocking(task: Runnable) = NonBlockingReadAction(task)
}

/** Runs its task on the given executor, once the project is smart, unless it expired before. */
class NonBlockingReadAction(private val task: Runnable) {
    private var project: Project? = null
    @Volatile
    private var expired = false

    fun inSmartMode(project: Project) = apply { this.project = project }

    fun expireWith(parent: Disposable) = apply {
        Disposer.register(parent, object : Disposable {
            override fun dispose() {
                expired = true
            }
        })
    }

    fun submit(executor: Executor): CompletableFuture<Void> = CompletableFuture.runAsync({
        while (!expired && project?.let { DumbService.isDumb(it) } == true) Thread.sleep(10)
        if (!expired) task.run()
    }, executor)
}
