// Stand-in for the IDE platform API (com.intellij.patterns): patterns are predicates.
package com.intellij.patterns

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiType

fun interface ElementPattern<T> {
    fun accepts(o: Any?): Boolean
}

class StringPattern(private val test: (String) -> Boolean) : ElementPattern<String> {
    override fun accepts(o: Any?) = o is String && test(o)
    fun oneOf(values: Collection<String>) = StringPattern { test(it) && it in values }
    fun oneOf(vararg values: String) = oneOf(values.toList())
    fun equalTo(value: String) = StringPattern { test(it) && it == value }
}

object StandardPatterns {
    @JvmStatic
    fun string() = StringPattern { true }

    @JvmStatic
    fun <T> or(vararg patterns: ElementPattern<out T>): ElementPattern<T> = ElementPattern { o -> patterns.any { it.accepts(o) } }
}

/** Accepts a class, or a type, that is the named class (unless strict) or inherits it. */
class PsiClassPattern(private val test: (PsiType) -> Boolean) : ElementPattern<PsiClass> {
    /**
     * A class is tested as a new type with no supertypes, so inheritorOf sees none of its
     * ancestors, unlike the platform, which checks the whole hierarchy.
     */
    override fun accepts(o: Any?) = when (o) {
        is PsiType -> test(o)
        is PsiClass -> o.qualifiedName?.let { test(com.intellij.psi.PsiClassType(it)) } ?: false
        else -> false
    }

    fun inheritorOf(strict: Boolean, className: String) = PsiClassPattern { type ->
        test(type) && generateSequence(listOf(type)) { level -> level.flatMap { it.superTypes.asList() }.ifEmpty { null } }
            .flatten().any { (!strict || it !== type) && it.equalsToText(className) }
    }
}

object PsiJavaPatterns {
    @JvmStatic
    fun psiClass() = PsiClassPattern { true }
}
