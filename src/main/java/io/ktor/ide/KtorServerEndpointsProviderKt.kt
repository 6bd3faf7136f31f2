/*
 * Collects the URL mappings under an element: each routing call found is walked by one shared
 * KtorRoutingVisitor, and a null receiver gives an empty list.
 */
@file:JvmName("KtorServerEndpointsProviderKt")

package io.ktor.ide

import org.jetbrains.uast.UElement

fun UElement?.collectUrlMappingsInside(
    visitCalls: Boolean = false,
): List<KtorUrlMapping> {
    val visitor = KtorRoutingVisitor()
    this?.accept(
        KtorRoutingCallsProcessor(visitCalls) { routingMethod ->
            routingMethod.accept(visitor)
        }
    )

    // keep a single mapping per path and method
    return visitor.urlMappings.distinctBy { it.urlPath to it.method }
}
