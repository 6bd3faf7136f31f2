// Stand-in for the IDE platform API (com.intellij.util): only what the plug-in, the example and the
// tests call.
package com.intellij.util

/** The results of a search. */
open class Query<T>(private val results: Collection<T>) : Iterable<T> {
    fun findAll(): Collection<T> = results
    fun filter(predicate: (T) -> Boolean): Query<T> = Query(results.filter(predicate))
    override fun iterator(): Iterator<T> = results.iterator()
}

class SmartList<T> : ArrayList<T>()

class IncorrectOperationException(message: String? = null) : RuntimeException(message)
