// Stand-in for the IDE platform API (com.intellij.patterns.uast): UAST patterns are predicates.
package com.intellij.patterns.uast

import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiClass
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.UArrayAccessExpression
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.ULiteralExpression
import org.jetbrains.uast.getUCallExpression

class UCallExpressionPattern(private val test: (UCallExpression) -> Boolean) : ElementPattern<UCallExpression> {
    override fun accepts(o: Any?) = o is UCallExpression && test(o)
    fun withMethodName(name: ElementPattern<String>) = UCallExpressionPattern { test(it) && name.accepts(it.methodName) }
    fun withReceiver(receiver: ElementPattern<PsiClass>) = UCallExpressionPattern { test(it) && receiver.accepts(it.receiverType) }
}

fun callExpression() = UCallExpressionPattern { true }

open class UExpressionPattern<T : UExpression, Self>(private val test: (T) -> Boolean) : ElementPattern<T> {
    @Suppress("UNCHECKED_CAST")
    override fun accepts(o: Any?) = o is UExpression && test(o as T)

    fun filter(predicate: (T) -> Boolean) = UExpressionPattern<T, Self> { test(it) && predicate(it) }

    /** An argument of a call that the pattern accepts. */
    fun inCall(call: ElementPattern<UCallExpression>) =
        filter { e -> e.getUCallExpression(2)?.takeIf { it.valueArguments.contains(e) }?.let { call.accepts(it) } ?: false }

    /** The argument bound to the parameter at the index of a call that the pattern accepts. */
    fun callParameter(index: Int, call: ElementPattern<UCallExpression>) =
        filter { e -> (e.uastParent as? UCallExpression)?.let { call.accepts(it) && it.getArgumentForParameter(index) === e } ?: false }

    fun annotationParam(annotationFqn: String, parameterName: String) =
        filter { e -> (e.uastParent as? UAnnotation)?.let { a -> a.qualifiedName == annotationFqn && a.attributeValues.any { it.first == parameterName && it.second === e } } ?: false }

    /** An index of an array access whose receiver's type the pattern accepts. */
    fun arrayAccessParameterOf(receiver: ElementPattern<PsiClass>) =
        filter { e -> (e.uastParent as? UArrayAccessExpression)?.let { e in it.indices && receiver.accepts(it.receiver.getExpressionType()) } ?: false }
}

fun uExpression() = UExpressionPattern<UExpression, Any> { true }

/** A string literal, the kind of expression that can host a URL. */
fun injectionHostUExpression() = UExpressionPattern<UExpression, Any> { it is ULiteralExpression && it.value is String }
