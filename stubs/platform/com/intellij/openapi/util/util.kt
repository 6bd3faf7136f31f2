// Stand-in for the IDE platform API (com.intellij.openapi.util): only what the plug-in, the example
// and the tests call.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

@Retention(AnnotationRetention.SOURCE)
annotation class NlsSafe

/** Keeps the parent-child tree of disposables; disposing a parent disposes its children first. */
object Disposer {
    private val children = HashMap<Disposable, MutableList<Disposable>>()

    fun newDisposable(): Disposable = object : Disposable {
        override fun dispose() {}
    }

    @Synchronized
    fun register(parent: Disposable, child: Disposable) {
        children.getOrPut(parent) { mutableListOf() }.add(child)
    }

    fun dispose(disposable: Disposable) {
        val registered = synchronized(this) { children.remove(disposable).orEmpty() }
        registered.asReversed().forEach { dispose(it) }
        disposable.dispose()
    }
}
