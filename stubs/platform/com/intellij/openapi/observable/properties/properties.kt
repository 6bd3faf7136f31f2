// Stand-in for the IDE platform API (com.intellij.openapi.observable.properties): properties whose
// values flow to the properties that depend on them.
package com.intellij.openapi.observable.properties

interface GraphProperty<T> {
    fun get(): T
    fun set(value: T)
    fun afterChange(listener: (T) -> Unit)

    /** When [parent] changes, this property takes the value of [update]. */
    fun dependsOn(parent: GraphProperty<*>, update: () -> T)
}

/**
 * Keeps the properties changed by one set() and what follows from it, so that a change flows to
 * each property once and never back to where it came from.
 */
class PropertyGraph {
    private val changing = HashSet<GraphProperty<*>>()

    internal fun isChanging(property: GraphProperty<*>) = property in changing

    internal fun change(property: GraphProperty<*>, notify: () -> Unit) {
        val first = changing.isEmpty()
        changing += property
        try {
            notify()
        } finally {
            if (first) changing.clear()
        }
    }
}

/** A property whose first value is computed when it is first read (unless it was set before). */
class GraphPropertyImpl<T>(private val graph: PropertyGraph, private val initial: () -> T) : GraphProperty<T> {
    private var value: Any? = UNSET
    private val listeners = mutableListOf<(T) -> Unit>()

    @Suppress("UNCHECKED_CAST")
    override fun get(): T {
        if (value === UNSET) value = initial()
        return value as T
    }

    override fun set(value: T) {
        this.value = value
        graph.change(this) { listeners.toList().forEach { it(value) } }
    }

    override fun afterChange(listener: (T) -> Unit) {
        listeners += listener
    }

    override fun dependsOn(parent: GraphProperty<*>, update: () -> T) {
        parent.afterChange { if (!graph.isChanging(this)) set(update()) }
    }

    companion object {
        private val UNSET = Any()

        fun <T> PropertyGraph.graphProperty(initial: () -> T): GraphProperty<T> = GraphPropertyImpl(this, initial)
    }
}

/** A view of [base] that shows its value through [toView] and stores a set value through [toBase]. */
private class MappedGraphProperty<T>(
    private val base: GraphProperty<T>,
    private val toView: (T) -> T,
    private val toBase: (T) -> T
) : GraphProperty<T> {
    override fun get() = toView(base.get())
    override fun set(value: T) = base.set(toBase(value))
    override fun afterChange(listener: (T) -> Unit) = base.afterChange { listener(toView(it)) }
    override fun dependsOn(parent: GraphProperty<*>, update: () -> T) = base.dependsOn(parent) { toBase(update()) }
}

fun <T> GraphProperty<T>.map(transform: (T) -> T): GraphProperty<T> = MappedGraphProperty(this, transform) { it }

fun <T> GraphProperty<T>.comap(transform: (T) -> T): GraphProperty<T> = MappedGraphProperty(this, { it }, transform)
