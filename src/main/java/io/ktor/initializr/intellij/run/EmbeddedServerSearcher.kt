/*
 * Gathers every visited call whose method name equals EMBEDDED_SERVER_FUNCTION into references, in
 * the order the calls are visited.
 */
package io.ktor.initializr.intellij.run

import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UElement
import org.jetbrains.uast.visitor.AbstractUastVisitor

/**
 * Collects the embeddedServer calls of the files it visits.
 */
class EmbeddedServerSearcher : AbstractUastVisitor() {
    val references = mutableListOf<UElement>()

    override fun visitCallExpression(node: UCallExpression): Boolean {
        if (node.methodName == EMBEDDED_SERVER_FUNCTION) {
            references += node
        }
        // Returning false keeps visiting the call's children, so calls nested inside its arguments
        // are found too.
        return false
    }
}
