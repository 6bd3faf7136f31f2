// Stand-in for the IDE platform API (org.jetbrains.uast.visitor).
package org.jetbrains.uast.visitor

import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UElement

/** Returning true from a visit method skips the node's children and its after-visit call. */
interface UastVisitor {
    fun visitElement(node: UElement): Boolean
    fun visitCallExpression(node: UCallExpression): Boolean = visitElement(node)
    fun afterVisitElement(node: UElement) {}
    fun afterVisitCallExpression(node: UCallExpression) = afterVisitElement(node)
}

abstract class AbstractUastVisitor : UastVisitor {
    override fun visitElement(node: UElement): Boolean = false
}
