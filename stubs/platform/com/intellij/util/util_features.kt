// Stand-in for the IDE platform API (com.intellij.util): the features step's alarm and predicate.
package com.intellij.util

import com.intellij.openapi.Disposable
import javax.swing.Timer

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
