// Stand-in for the IDE platform API (com.intellij.util): only what the plug-in, the example and the
// tests call.
package com.intellij.util

import com.intellij.openapi.Disposable
import javax.swing.Timer

/** The results of a search. */
open class Query<T>(private val results: Collection<T>) : Iterable<T> {
    fun findAll(): Collection<T> = results
    fun filter(predicate: (T) -> Boolean): Query<T> = Query(results.filter(predicate))
    override fun iterator(): Iterator<T> = results.iterator()
}

class SmartList<T> : ArrayList<T>()

class IncorrectOperationException(message: String? = null) : RuntimeException(message)

/** Runs requests on the Swing thread after their delay, unless they are cancelled first. */
class Alarm : Disposable {
    private val timers = mutableListOf<Timer>()

    @Synchronized
    fun addRequest(request: Runnable, delayMillis: Int) {
        val timer = Timer(delayMillis, null)
        timer.addActionListener {
            synchronized(this) { timers.remove(timer) }
            request.run()
        }
        timer.isRepeats = false
        timers += timer
        timer.start()
    }

    @Synchronized
    fun cancelAllRequests() {
        timers.forEach { it.stop() }
        timers.clear()
    }

    override fun dispose() = cancelAllRequests()
}

fun interface BooleanFunction<S> {
    fun `fun`(s: S): Boolean
}

object SystemProperties {
    @JvmStatic
    fun getUserHome(): String = System.getProperty("user.home")
}
