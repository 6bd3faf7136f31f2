/*
 * Finds Ktor routing code in a module and classifies UAST elements and PSI types by fully
 * qualified Ktor class names. Word searches find candidate elements, which are filtered by
 * predicates that check method names and receiver or parameter types. Those type checks compare a
 * type, and its supertypes, against the name lists. parsePath turns constant path expressions into
 * one UrlPath.
 */
package io.ktor.ide

import com.intellij.microservices.url.UrlPath
import com.intellij.microservices.url.references.UrlPksParser
import com.intellij.model.search.LeafOccurrence
import com.intellij.model.search.SearchContext
import com.intellij.model.search.SearchService
import com.intellij.openapi.module.Module
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiType
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.UQualifiedReferenceExpression
import org.jetbrains.uast.getUastParentOfType

/**
 * Shared by every parsePath call to split each evaluated path string into segments.
 */
val parser: UrlPksParser = UrlPksParser(permitAndExpandHttp = true)

inline fun <reified T : UElement> searchSatisfyingUElementByName(
    module: Module,
    elementName: String,
    crossinline predicate: (T) -> Boolean
): Collection<T> =
    SearchService.getInstance()
        .searchWord(module.project, elementName)
        .inContexts(SearchContext.IN_CODE)
        .inScope(module.moduleScope)
        .buildQuery { leaf: LeafOccurrence ->
            // only occurrences that start exactly at the word are considered
            if (leaf.offsetInStart != 0) {
                // Returning an empty set drops this occurrence without stopping the rest of the
                // search.
                return@buildQuery emptySet()
            }

            // Walks up from the matched leaf to the nearest enclosing T, so each occurrence gives
            // at most one element, and only if the predicate accepts it.
            val current = leaf.start.getUastParentOfType(T::class.java)?.takeIf(predicate)
            current?.let { setOf(it) } ?: emptySet()
        }
        .findAll()


fun searchRoutingCalls(module: Module): Collection<UCallExpression> =
    searchSatisfyingUElementByName<UCallExpression>(module, "routing") { isRoutingMethod(it) }

/**
 * Runs one search per route class name and joins the results without removing duplicates.
 */
fun searchRouteExtensions(module: Module): Collection<UMethod> =
    ROUTE_CLASSES.flatMap { routeClass ->
        searchSatisfyingUElementByName<UMethod>(module, routeClass) { isRouteExtensionMethod(it) }
    }

/**
 * For app.routing { } the qualified expression's selector is the call, while a bare routing { } is
 * already the call itself.
 */
fun UElement.toCall(): UCallExpression? =
    when (this) {
        is UCallExpression -> this
        is UQualifiedReferenceExpression -> selector as? UCallExpression
        else -> null
    }

/**
 * In UAST the receiver of a Kotlin extension function is its first parameter. A method with no
 * parameters gets a null type here, which gives an empty supertype list and so false.
 */
fun isRouteExtensionMethod(elem: UElement): Boolean {
    if (elem is UMethod) {
        val firstParameter = elem.uastParameters.getOrNull(0)
        val firstParameterType = firstParameter?.type
        val isExtensionForRoute = firstParameterType.inheritsRoute()

        if (isExtensionForRoute) {
            return true
        }
    }

    return false
}

fun isRoutingMethodCall(elem: UElement): Boolean =
    isMethodCallSatisfying(elem, ::isRoutingMethod)

fun isOneOfHttpMethodCalls(elem: UElement): Boolean = isMethodCallSatisfying(elem, ::isOneOfHttpMethods)

fun isMethodCallSatisfying(elem: UElement, predicate: (UCallExpression) -> Boolean): Boolean =
    elem.toCall()?.let(predicate) ?: false

fun isOneOfHttpMethods(call: UCallExpression): Boolean =
    call.methodName in ALL_ROUTING_METHODS
            && (call.receiverType.inheritsRoute() || call.receiverType.isRouting())

fun isRoutingMethod(call: UCallExpression): Boolean =
    call.methodName == "routing" && call.receiverType.isApplication()

fun isLocationAnnotation(elem: UElement): Boolean =
    elem is UAnnotation && elem.qualifiedName == "io.ktor.locations.Location"

fun PsiType?.isApplication(): Boolean =
    APPLICATION_CLASSES.any { isEqualTo(it) }

fun PsiType?.isRoute(): Boolean =
    ROUTE_CLASSES.any { isEqualTo(it) }

fun PsiType?.inheritsRoute(): Boolean =
    superTypesWithSelf().any { it.isRoute() }

fun PsiType?.inheritsParameters(): Boolean =
    superTypesWithSelf().any { it.isParameters() }

fun PsiType?.isParameters(): Boolean =
    isEqualTo("io.ktor.http.Parameters")

fun PsiType?.isHttpClient(): Boolean = isEqualTo("io.ktor.client.HttpClient")

fun PsiType?.isTestAppEngine(): Boolean = isEqualTo("io.ktor.server.testing.TestApplicationEngine")

fun PsiType?.isRouting(): Boolean = ROUTING_CLASSES.any { isEqualTo(it) }

fun PsiType?.isString(): Boolean = isEqualTo("java.lang.String")

/**
 * Null and non-class types, such as primitives, never match.
 */
fun PsiType?.isEqualTo(fqname: String): Boolean = (this as? PsiClassType)?.equalsToText(fqname) ?: false

/**
 * Null results, non-constant expressions and values that are not strings are dropped. Segments
 * from all strings are joined in order, and empty ones are removed, so api, empty, users becomes
 * api, users.
 */
fun parsePath(path: List<UExpression?>): UrlPath =
    path.asSequence()
        .flatMap { listOf(it?.evaluate() as? String) }
        .filterNotNull()
        .map(parser::parseUrlPath)
        .flatMap { it.urlPath.segments }
        .toList()
        .let(::UrlPath)
        .let { UrlPath(it.segments.filterNot(UrlPath.PathSegment::isEmpty)) }

fun PsiType?.inheritsKtorHttpClient(): Boolean =
    superTypesWithSelf().any { it.isHttpClient() }

fun PsiType?.inheritsTestAppEngine(): Boolean =
    superTypesWithSelf().any { it.isTestAppEngine() }

/**
 * Only the direct supertypes are included, followed by the type itself. A null type gives an empty
 * list, so every inherits check on it is false.
 */
fun PsiType?.superTypesWithSelf(): List<PsiType> =
    this?.let { clazz -> clazz.superTypes.toList() + clazz } ?: emptyList()
