/*
 * Attaches URL and path-variable references to string literals in Ktor code: route declarations,
 * HTTP client calls, test engine requests, @Location paths and parameter lookups such as
 * parameters["id"]. Each register method pairs a UAST pattern from the companion object with a
 * provider that builds the references. The server and @Location providers need the URL prefix of
 * the enclosing routes. calculateUrlPathContext gets it from getParentUrlPaths, which climbs
 * through enclosing routing calls, call sites of route extension functions and usages of location
 * classes. Parameter lookups resolve against {name} variables found through getPathSegment.
 */
package io.ktor.ide

import com.intellij.microservices.uast.url.uastUrlPathReferenceInjectorForScheme
import com.intellij.microservices.url.FrameworkUrlPathSpecification
import com.intellij.microservices.url.UrlConstants
import com.intellij.microservices.url.parameters.DefaultPathVariableUsagesProvider
import com.intellij.microservices.url.references.UrlPathContext
import com.intellij.microservices.utils.pathVariables.PathVariableReference
import com.intellij.microservices.utils.pathVariables.PathVariableReferenceProvider
import com.intellij.model.search.SearchService
import com.intellij.openapi.util.RecursionManager
import com.intellij.patterns.ElementPattern
import com.intellij.patterns.PsiJavaPatterns.psiClass
import com.intellij.patterns.StandardPatterns.or
import com.intellij.patterns.StandardPatterns.string
import com.intellij.patterns.uast.UExpressionPattern
import com.intellij.patterns.uast.callExpression
import com.intellij.patterns.uast.injectionHostUExpression
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.psi.impl.source.PsiClassReferenceType
import com.intellij.psi.registerUastReferenceProvider
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.uastReferenceProvider
import com.intellij.psi.util.parents
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.getContainingUClass
import org.jetbrains.uast.getUCallExpression
import org.jetbrains.uast.getUastParentOfType
import org.jetbrains.uast.toUElement
import org.jetbrains.uast.withContainingElements

class KtorUrlReferenceContributor : PsiReferenceContributor() {

    /**
     * Each registration adds its own pattern and provider pair.
     */
    override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
        registerServerReferenceProvider(registrar)
        registerClientReferenceProvider(registrar)
        registerTestReferenceProvider(registrar)
        registerPathParameterProvider(registrar)
        registerPathParameterReferenceProvider(registrar)
        registerLocationsReferenceProvider(registrar)
    }

    private fun registerServerReferenceProvider(registrar: PsiReferenceRegistrar) {
        registrar.registerUastReferenceProvider(
            injectionHostUExpression().inCall(allKtorRoutingMethodsCallPattern),
            uastReferenceProvider { uExpression: UExpression, psiElement ->
                RecursionManager.doPreventingRecursion(this, false) {
                    // The root context is supplied as a factory, so it is built from this same
                    // uExpression when the injector asks for it, not when the helper is created.
                    val urlRegisterHelper =
                        uastUrlPathReferenceInjectorForScheme(UrlConstants.HTTP_SCHEMES)
                            .withDefaultRootContextProviderFactory {
                                // The declaration flag marks these strings as URL declarations,
                                // unlike the client and test references, which are built without
                                // it.
                                calculateUrlPathContext(uExpression).withDeclarationFlag(true)
                            }
                    // Only calls made on a route receiver declare server URLs
                    if (!uExpression.getUCallExpression()?.receiverType.inheritsRoute()) {
                        // Calls whose receiver type is unknown or not a route type also end here.
                        return@doPreventingRecursion emptyArray<PsiReference>()
                    }
                    // When doPreventingRecursion yields null because it is re-entered on the same
                    // key, the elvis operator turns that into an empty array.
                    return@doPreventingRecursion urlRegisterHelper.buildReferences(uExpression).forPsiElement(psiElement)
                } ?: emptyArray()
            }
        )
    }

    private fun registerClientReferenceProvider(registrar: PsiReferenceRegistrar) {
        // Created once and shared by every invocation of the provider, because client references
        // need no per-expression root context.
        val referenceInjector = uastUrlPathReferenceInjectorForScheme(UrlConstants.HTTP_SCHEMES)
        registrar.registerUastReferenceProvider(
            injectionHostUExpression().inCall(finalKtorRoutingMethodsCallPattern),
            uastReferenceProvider { uExpression: UExpression, psiElement ->
                // URL references on the strings of calls made on an HttpClient
                if (uExpression.getUCallExpression()?.receiverType.inheritsKtorHttpClient()) referenceInjector.buildReferences(uExpression).forPsiElement(psiElement)
                else emptyArray()
            }
        )
    }

    /**
     * Only the argument at index 2 of a handleRequest call is matched, and it is also checked
     * against the receiver type at runtime.
     */
    private fun registerTestReferenceProvider(registrar: PsiReferenceRegistrar) {
        val referenceInjector = uastUrlPathReferenceInjectorForScheme(UrlConstants.HTTP_SCHEMES)
        registrar.registerUastReferenceProvider(
            injectionHostUExpression().callParameter(2, ktorHandleRequestCallPattern),
            uastReferenceProvider { uExpression: UExpression, psiElement ->
                // URL references on the path strings of TestApplicationEngine calls
                if (uExpression.getUCallExpression()?.receiverType.inheritsTestAppEngine()) referenceInjector.buildReferences(uExpression).forPsiElement(psiElement)
                else emptyArray()
            }
        )
    }

    /**
     * Uses the same routing call pattern as the server provider, so the route strings that carry
     * URL references also expose {name} path variables, with their context taken from
     * KtorUrlPathSpecification.
     */
    private fun registerPathParameterProvider(registrar: PsiReferenceRegistrar) {
        registrar.registerUastReferenceProvider(
            injectionHostUExpression().inCall(allKtorRoutingMethodsCallPattern),
            PathVariableReferenceProvider(KtorUrlPathSpecification, DefaultPathVariableUsagesProvider()))
    }

    /**
     * A name that does not evaluate to a String constant gets no reference.
     */
    private fun registerPathParameterReferenceProvider(registrar: PsiReferenceRegistrar) {
        registrar.registerUastReferenceProvider(
            callParametersGetPattern,
            uastReferenceProvider { uExpression: UExpression, psiElement ->
                // The name in call.parameters["id"] or parameters.get("id") refers to the {id} of the
                // innermost enclosing route string that declares it.
                val name = uExpression.evaluate() as? String ?: return@uastReferenceProvider emptyArray()
                // withContainingElements runs from the expression outward. In route("/{id}") {
                // get("/{id}/x") { call.parameters["id"] } }, the get segment is checked first and
                // wins. A route whose segment lacks the name is skipped, and the search moves on
                // to the next enclosing call.
                val declaration = uExpression.withContainingElements
                    .filterIsInstance<UCallExpression>()
                    .filter { isOneOfHttpMethods(it) }
                    .mapNotNull { getPathSegment(it)?.sourcePsi }
                    .firstNotNullOfOrNull { segment -> PathVariableReferenceProvider.declarations(segment).find { it.name == name } }
                // The declaration is null when no enclosing HTTP method call declares the name,
                // and the reference is returned anyway.
                arrayOf(PathVariableReference(psiElement, declaration))
            }
        )
    }

    /**
     * A new injector is built on each call, because its root context depends on the annotated
     * expression.
     */
    private fun registerLocationsReferenceProvider(registrar: PsiReferenceRegistrar) {
        registrar.registerUastReferenceProvider(
            ktorInLocationPattern,
            uastReferenceProvider { uExpression: UExpression, psiElement ->
                // URL references on a @Location path, in the context of the routes that use its class
                uastUrlPathReferenceInjectorForScheme(UrlConstants.HTTP_SCHEMES)
                    .withDefaultRootContextProviderFactory {
                        calculateUrlPathContext(uExpression).withDeclarationFlag(true)
                    }
                    .buildReferences(uExpression)
                    .forPsiElement(psiElement)
            }
        )
    }

    companion object {
        /**
         * Matches only by method name; the receiver checks are done inside the providers.
         */
        val allKtorRoutingMethodsCallPattern = callExpression()
            .withMethodName(string().oneOf(ALL_ROUTING_METHODS))

        val allKtorRoutingMethodsDefiningRouteCallPattern = callExpression()
            .withMethodName(string().oneOf(ALL_ROUTE_DEFINING_ROUTING_METHODS))

        val finalKtorRoutingMethodsCallPattern = callExpression()
            .withMethodName(string().oneOf(FINAL_ROUTING_METHODS))

        /**
         * Passing false to inheritorOf means TestApplicationEngine itself also matches.
         */
        val ktorHandleRequestCallPattern = callExpression()
            .withMethodName(string().equalTo(HANDLE_REQUEST_METHOD))
            .withReceiver(psiClass().inheritorOf(false, "io.ktor.server.testing.TestApplicationEngine"))

        val ktorHttpMethodsCallPattern = callExpression()
            .withMethodName(string().oneOf(FINAL_ROUTE_DEFINING_ROUTING_METHODS))

        val ktorInLocationPattern: UExpressionPattern<*, *> =
            injectionHostUExpression()
                .annotationParam("io.ktor.locations.Location", "path")

        /**
         * Covers both forms of a lookup on a Parameters type: the argument of get("id") and the
         * index of parameters["id"].
         */
        val callParametersGetPattern: ElementPattern<UExpression> =
            or(injectionHostUExpression().inCall(
                callExpression()
                    .withMethodName(string().oneOf("get"))
                    .withReceiver(psiClass().inheritorOf(false, "io.ktor.http.Parameters"))
            ), injectionHostUExpression().arrayAccessParameterOf(psiClass().inheritorOf(false, "io.ktor.http.Parameters")))

        /**
         * Used by PathVariableReferenceProvider to place a variable declaration in its URL. The
         * context comes from the nearest UAST parent of the declaring element.
         */
        val KtorUrlPathSpecification = object : FrameworkUrlPathSpecification() {
            override fun getUrlPathContext(declaration: PsiElement): UrlPathContext =
                calculateUrlPathContext(declaration.getUastParentOfType<UElement>()!!)
        }

        fun getPathSegment(call: UCallExpression): UExpression? {
            if (call.typeArgumentCount == 0) {
                return call.valueArguments.firstOrNull { it.getExpressionType().isString() }
            }
            // Typed location calls take their path from the @Location annotation of the type argument
            val annotationClass = (call.typeArguments[0] as? PsiClassReferenceType)?.reference?.resolve() as? PsiClass
            val pathArgument = annotationClass
                ?.getAnnotation("io.ktor.locations.Location")
                ?.parameterList
                ?.attributes
                ?.firstOrNull { it.name == "path" }
                ?.value
                ?.toUElement()
            return pathArgument as? UExpression
        }

        /**
         * By default the element's own segment is left out, so for a string inside get("/users")
         * nested in route("/api"), paths is [["/api"]]. If the element sits in a call named in
         * FINAL_ROUTE_DEFINING_ROUTING_METHODS, the context is also limited to that method in
         * upper case, e.g. "get" becomes "GET".
         */
        fun calculateUrlPathContext(uExpression: UElement, withCurrentElement: Boolean = false): UrlPathContext {
            val paths = getParentUrlPaths(uExpression, withCurrentElement = withCurrentElement)
            return UrlPathContext.supportingSchemes(UrlConstants.HTTP_SCHEMES)
                .subContexts(paths.map(::parsePath))
                .let {
                    val methodName = uExpression.getUCallExpression()?.methodName
                    if (methodName in FINAL_ROUTE_DEFINING_ROUTING_METHODS) it.withMethod(methodName!!.toUpperCase()) else it
                }
        }

        // visitedExpressions keeps the recursion from looping on cyclic usages
        private fun getParentUrlPaths(
            uElement: UElement,
            visitedExpressions: List<UElement> = emptyList(),
            withCurrentElement: Boolean = true
        ): List<List<UExpression?>> {
            // Each recursive call adds the current element to the list. A cycle, such as two
            // extension functions that call each other, therefore ends with no paths instead of
            // looping.
            if (visitedExpressions.contains(uElement)) return emptyList()

            // withContainingElements starts at the element itself, so the routing parent of a
            // route string is the call that contains it.
            val routingParent = uElement.withContainingElements.firstOrNull { parent ->
                isOneOfHttpMethodCalls(parent)
                    || isRouteExtensionMethod(parent)
                    || isRoutingMethodCall(parent)
                    || isLocationAnnotation(parent)
            } ?: return emptyList()

            // A route extension function has no prefix of its own. Its prefixes are those of every
            // call to it found in the project, and each call site is searched as a new starting
            // point.
            if (routingParent is UMethod) {
                val references = routingParent.sourcePsi?.let { psi ->
                    ReferencesSearch.search(psi, GlobalSearchScope.projectScope(psi.project))
                } ?: return emptyList()
                val callExpressions = references.mapNotNull { it.element.toUElement()?.getUCallExpression() }
                return callExpressions.flatMap { getParentUrlPaths(it, visitedExpressions + uElement) }
            }

            // A @Location class is linked to URLs only through its usages. Its segment is put
            // after the prefixes of the HTTP method calls that mention the class.
            if (routingParent is UAnnotation) {
                val locationClass = routingParent.getContainingUClass() ?: return emptyList()
                val currentSegment = uElement as? UExpression ?: return emptyList()
                val locationClassPsi = locationClass.sourcePsi ?: return emptyList()
                // The search uses the simple name as a word, so every text occurrence is found.
                // The filter below keeps only those inside HTTP method calls.
                val locationClassName = locationClass.qualifiedName?.split(".")?.last() ?: return emptyList()

                // Usages of the location class inside HTTP method calls
                val references = SearchService.getInstance()
                    .searchWord(locationClassPsi.project, locationClassName)
                    .buildOccurrenceQuery()
                    .filter {
                        it.element.getUastParentOfType<UCallExpression>()?.let { uCall -> isOneOfHttpMethodCalls(uCall) } ?: false
                    }

                // Climbing starts from the parent of the nearest call around each occurrence, so
                // that call's own segment does not become part of the prefix.
                val refParents = references.mapNotNull { ref ->
                    ref.element
                        .parents(true)
                        .mapNotNull { it.toUElement() as? UCallExpression }
                        .firstOrNull()?.uastParent
                }

                return refParents.flatMap { usageParent ->
                    val parentPaths = getParentUrlPaths(usageParent, visitedExpressions + uElement)
                    parentPaths.map { parentPath -> if (withCurrentElement) parentPath + currentSegment else parentPath }
                }
            }

            val call = routingParent.toCall()!!
            // The routing root ends the climb with one empty chain. This is unlike emptyList(),
            // which means no chain at all, so the caller's segments are still appended.
            if (isRoutingMethod(call)) return listOf(emptyList())

            // May be null when the call has no String argument. The chain then holds a null entry
            // for this call.
            val currentRouteSegment = getPathSegment(call)
            val parentElement = call.uastParent!!
            val parentPaths = getParentUrlPaths(parentElement, visitedExpressions + uElement)
            // Each prefix chain from the enclosing calls is extended with this call's segment, so
            // several call sites yield several full paths.
            return parentPaths.map { parentPath ->
                if (withCurrentElement) parentPath + currentRouteSegment else parentPath
            }
        }
    }
}
