/*
 * Records the URL routes declared in a routing block. It keeps a stack of path segment expressions
 * while walking the tree. An intermediate routing call pushes its segment. A final routing call
 * pushes its segment and records a mapping from a snapshot of the stack. afterVisitCallExpression
 * pops the segment once the call's subtree is done. Other calls on a route receiver are followed
 * into their resolved declaring method, so routes built in helper functions are collected under
 * the current prefix.
 */
package io.ktor.ide

import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.getUastParentOfType
import org.jetbrains.uast.visitor.AbstractUastVisitor

class KtorRoutingVisitor : AbstractUastVisitor() {
    val urlMappings = mutableListOf<KtorUrlMapping>()

    /**
     * Acts as a stack of the enclosing segments: an intermediate call with segment a wrapping a
     * final call with segment b records [a, b].
     */
    private val currentPathSegments = mutableListOf<UExpression>()

    /**
     * Holds only the methods on the current walk path; removal after the walk lets a helper called
     * from two places be walked under each prefix.
     */
    private val methodsInWalk = mutableSetOf<UMethod>()

    override fun visitCallExpression(call: UCallExpression): Boolean {
        if (call.methodName in INTERMEDIATE_ROUTING_METHODS && call.receiverType.inheritsRoute()) {
            val currentPathSegment = KtorUrlReferenceContributor.getPathSegment(call)
            if (currentPathSegment != null) {
                currentPathSegments += currentPathSegment
            }
            // Returning false lets the children be visited with this segment still on the stack.
            return false
        } else if (call.methodName in FINAL_ROUTING_METHODS && call.receiverType.inheritsRoute()) {
            val currentPathSegment = KtorUrlReferenceContributor.getPathSegment(call)
            if (currentPathSegment != null) {
                currentPathSegments += currentPathSegment
            }
            // toList snapshots the stack, which is popped and pushed later.
            urlMappings.add(
                KtorUrlMapping(
                    currentPathSegments.toList(),
                    call.sourcePsi,
                    call.methodName?.uppercase() ?: "UNKNOWN"
                )
            )
            return false
        } else if (call.receiverType.inheritsRoute()) {
            // Returns true when the callee was walked here, so the callee body is not revisited
            // through this call's children. A callee already being walked is not entered again,
            // so recursive calls end.
            return call.resolve()
                ?.getUastParentOfType<UMethod>()
                ?.also {
                    if (methodsInWalk.add(it)) {
                        it.accept(this)
                        methodsInWalk.remove(it)
                    }
                } != null
        }
        return false
    }

    override fun afterVisitCallExpression(call: UCallExpression) {
        // The pop condition has to match the push conditions above, or the stack drifts out of
        // step.
        if (call.methodName in ALL_ROUTING_METHODS && call.receiverType.inheritsRoute() && KtorUrlReferenceContributor.getPathSegment(call) != null) {
            currentPathSegments.removeLast()
        }
    }
}
