package example

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.microservices.endpoints.EndpointsProvider
import com.intellij.microservices.endpoints.ModuleEndpointsFilter
import com.intellij.microservices.url.UrlResolveRequest
import com.intellij.microservices.url.UrlResolverFactory
import com.intellij.microservices.url.references.UrlPksParser
import com.intellij.navigation.ItemPresentation

/**
 * Does the IDE's part: builds the sample project, loads the plug-in from plugin.xml and calls each
 * registered class the way the IDE would, printing what comes back.
 */
fun main() {
    val sample = Sample()
    println("== Endpoints")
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
    val resolver = PluginManagerCore.extensionsOf<UrlResolverFactory>("microservices.urlResolverFactory").single().forProject(sample.project)!!
    for (url in listOf("/users/42", "/nothing")) {
        val targets = resolver.resolve(UrlResolveRequest("http", null, UrlPksParser().parseUrlPath(url).urlPath))
        println("$url -> " + targets.joinToString { "${it.methods.joinToString()} ${it.path.presentation}" }.ifEmpty { "nothing" })
    }
}
