/*
 * Drives the plug-in's registered extensions against one Sample, section by section. Endpoint
 * providers list their groups and endpoints. The single URL resolver factory resolves two paths.
 * Reference and SEM contributors fill fresh registrars, which are then queried on six string
 * literals. The two wizard runs follow, and then the runs that take the same Sample, so they all
 * see one module and one Application.kt.
 */
package example

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.microservices.endpoints.EndpointsProvider
import com.intellij.microservices.endpoints.ModuleEndpointsFilter
import com.intellij.microservices.url.UrlResolveRequest
import com.intellij.microservices.url.UrlResolverFactory
import com.intellij.microservices.url.references.UrlPksParser
import com.intellij.microservices.uast.url.UrlPathReference
import com.intellij.microservices.url.inlay.UrlPathInlayHintsProviderSemElement
import com.intellij.navigation.ItemPresentation
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.semantic.SemContributor
import com.intellij.semantic.SemRegistrar
import org.jetbrains.uast.ULiteralExpression

/**
 * Does the IDE's part: builds the sample project, loads the plug-in from plugin.xml and calls each
 * registered class the way the IDE would, printing what comes back.
 */
fun main() {
    val sample = Sample()
    println("== Endpoints")
    // extensionsOf is generic over a name only, so every provider is taken as
    // EndpointsProvider<Any, Any>, and the groups and endpoints it returns are handed back to it
    // as they are.
    @Suppress("UNCHECKED_CAST")
    for (provider in PluginManagerCore.extensionsOf<EndpointsProvider<Any, Any>>("microservices.endpointsProvider")) {
        println("status: ${provider.getStatus(sample.project)}")
        for (group in provider.getEndpointGroups(sample.project, ModuleEndpointsFilter(sample.module, false, false))) {
            for (endpoint in provider.getEndpoints(group)) {
                val presentation: ItemPresentation = provider.getEndpointPresentation(group, endpoint)
                println("${presentation.presentableText}  (${presentation.locationString})")
            }
        }
    }

    println("== URL resolution")
    // single() throws unless exactly one URL resolver factory is registered, and the !! fails if
    // forProject returns null for the sample project.
    val resolver = PluginManagerCore.extensionsOf<UrlResolverFactory>("microservices.urlResolverFactory").single().forProject(sample.project)!!
    // The second path is declared nowhere in Sample; an empty target list prints "nothing" through
    // ifEmpty.
    for (url in listOf("/users/42", "/nothing")) {
        // Each string is parsed into a UrlPath first; the request carries scheme http and a null
        // authority.
        val targets = resolver.resolve(UrlResolveRequest("http", null, UrlPksParser().parseUrlPath(url).urlPath))
        println("$url -> " + targets.joinToString { "${it.methods.joinToString()} ${it.path.presentation}" }.ifEmpty { "nothing" })
    }

    println("== URL references and inlays")
    // Fresh registrars are filled by every contributor registered under these names; SEM
    // contributors also receive the sample project.
    val references = PsiReferenceRegistrar()
    PluginManagerCore.extensionsOf<PsiReferenceContributor>("psi.referenceContributor").forEach { it.registerReferenceProviders(references) }
    val sem = SemRegistrar()
    PluginManagerCore.extensionsOf<SemContributor>("semContributor").forEach { it.registerSemProviders(sem, sample.project) }
    // The six literals are the client's URL, handleRequest's URI (argument 1, after
    // HttpMethod.Get), the "id" key of call.parameters, the @Location path, and the paths of
    // route("/users") and get("/{id}").
    for (string in listOf(sample.clientCall.valueArguments[0], sample.testCall.valueArguments[1], sample.idParameter, sample.locationPath,
        sample.usersRoute.valueArguments[0], sample.idRoute.valueArguments[0])) {
        // The cast fails if any of these is not a literal; Sample builds all six with str.
        println("\"${(string as ULiteralExpression).value}\"")
        for (reference in references.getReferences(string.sourcePsi!!)) {
            // A UrlPathReference can resolve to several URL targets, printed with their methods;
            // any other reference falls back to resolve(), printed as is, possibly null.
            val target = (reference as? UrlPathReference)?.multiResolve()?.joinToString { "${it.methods.joinToString()} ${it.path.presentation}" }
            println("  reference -> " + (target ?: reference.resolve()))
        }
        // Each inlay lists the resolve requests of its URL path context; a null method is printed
        // as an empty string and trimmed away.
        for (inlay in sem.getSemElements(UrlPathInlayHintsProviderSemElement.INLAY_HINT_SEM_KEY, string.sourcePsi!!)) {
            println("  inlay: " + inlay.urlPathContext.resolveRequests.joinToString { "${it.method ?: ""} ${it.path.presentation}".trim() })
        }
    }

    println("== New project wizard")
    runWizard()
    println("== New project wizard with features")
    runFeatures()

    runConfiguration(sample)
    runUpdates(sample)
    runRouteTest(sample)
}
