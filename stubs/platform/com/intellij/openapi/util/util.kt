// Stand-in for the IDE platform API (com.intellij.openapi.util): only what the plug-in, the example
// and the tests call.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.io.InputStream
import org.jdom.Element
import org.jdom.input.SAXBuilder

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

data class TextRange(val startOffset: Int, val endOffset: Int)

fun interface Condition<T> {
    fun value(t: T): Boolean
}

interface ModificationTracker

object RecursionManager {
    private val active = ThreadLocal.withInitial { mutableSetOf<Any>() }

    /** Runs the computation unless it is already running for the same key on this thread. */
    @JvmStatic
    fun <T> doPreventingRecursion(key: Any, memoize: Boolean, computation: () -> T): T? {
        if (!active.get().add(key)) return null
        try {
            return computation()
        } finally {
            active.get().remove(key)
        }
    }
}

/** A named key; match(name).ifEq(key).thenGet { } gives the value when the name is the key's. */
class ValueKey<T>(val name: String) {
    class Matcher(val name: String, val value: Any? = null, val matched: Boolean = false) {
        fun <T> ifEq(key: ValueKey<T>) = Then(this, key.name == name && !matched)
    }

    class Then(private val matcher: Matcher, private val equal: Boolean) {
        fun thenGet(supplier: () -> Any?): Matcher =
            if (equal) Matcher(matcher.name, supplier(), true) else matcher
    }

    companion object {
        @JvmStatic
        fun match(name: String) = Matcher(name)
    }
}

class BuildNumber(private val text: String) {
    fun asString(): String = text
}

object SystemInfo {
    @JvmField
    val OS_NAME: String = System.getProperty("os.name")

    @JvmField
    val OS_VERSION: String = System.getProperty("os.version")
}

object JDOMUtil {
    @JvmStatic
    fun load(stream: InputStream): Element = stream.use { SAXBuilder().build(it).rootElement }
}
