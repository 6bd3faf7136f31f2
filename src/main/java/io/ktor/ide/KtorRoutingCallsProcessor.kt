package io.ktor.ide

import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.getUastParentOfType
import org.jetbrains.uast.visitor.AbstractUastVisitor

class KtorRoutingCallsProcessor(
    val visitCalls: Boolean = false,
    val process: (node: UCallExpression) -> Unit,
) : AbstractUastVisitor() {
    private val visitedMethods = mutableSetOf<UMethod>()

    /**
     * Returning true for a routing call stops descent so its lambda is handed to process once, not
     * walked again by this visitor.
     */
    override fun visitCallExpression(node: UCallExpression): Boolean {
        if (node.methodName == "routing") {
            process(node)
            return true
        }

        // Only when enabled, follows a call into the declaring method so routing blocks set up in
        // helper functions are found; each method is walked once, so recursive calls end.
        if (visitCalls) {
            node.resolve()
                ?.getUastParentOfType<UMethod>()
                ?.takeIf { visitedMethods.add(it) }
                ?.accept(this)
        }
        return false
    }
}
