/*
 * Resolves URL paths to Ktor routes in every module of a project for the IDE's URL framework; the
 * nested Factory creates a resolver only when the project has a Ktor library. For each module,
 * results of searchRoutingCalls and searchRouteExtensions are fed into one KtorRoutingVisitor, and
 * its collected mappings are deduplicated. resolve keeps only mappings compatible with some
 * combination of the requested path, while getVariants returns them all. Each mapping is wrapped
 * in a KtorUrlTargetInfo together with the module's authorities.
 */
package io.ktor.ide

import com.intellij.microservices.url.Authority
import com.intellij.microservices.url.HttpUrlResolver
import com.intellij.microservices.url.UrlPath
import com.intellij.microservices.url.UrlResolveRequest
import com.intellij.microservices.url.UrlResolver
import com.intellij.microservices.url.UrlResolverFactory
import com.intellij.microservices.url.UrlTargetInfo
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import io.ktor.initializr.intellij.run.hasKtorLibrary

class KtorUrlResolver(private val project: Project) : HttpUrlResolver() {

    /**
     * Read again on each access, so modules added after construction are still searched.
     */
    private val modules: Sequence<Module>
        get() = ModuleManager.getInstance(project).modules.asSequence()

    override fun resolve(request: UrlResolveRequest): Iterable<UrlTargetInfo> {
        // The sequence is lazy and asIterable wraps it without caching, so the whole search runs
        // again each time the caller iterates.
        return modules.flatMap { module ->
            UrlPath.combinations(request.path).flatMap { path ->
                getMatchingUrlMappings(module, path).map {
                    KtorUrlTargetInfo(it, getAuthoritiesByModule(module))
                }
            }
        }.asIterable()
    }

    override fun getVariants(): Iterable<UrlTargetInfo> {
        return modules.flatMap { module ->
            getAllUrlMappings(module).map {
                KtorUrlTargetInfo(it, getAuthoritiesByModule(module))
            }
        }.asIterable()
    }

    internal fun getMatchingUrlMappings(module: Module, urlPath: UrlPath): Sequence<KtorUrlMapping> {
        return getAllUrlMappings(module).filter { it.urlPath.isCompatibleWith(urlPath) }
    }

    private fun getAllUrlMappings(module: Module): Sequence<KtorUrlMapping> {
        val visitor = KtorRoutingVisitor()
        // Both searches share one visitor, so their mappings accumulate in one list; distinct then
        // drops repeats using KtorUrlMapping equality.
        searchRoutingCalls(module).forEach { it.accept(visitor) }
        searchRouteExtensions(module).forEach { it.accept(visitor) }
        return visitor.urlMappings.asSequence().distinct()
    }

    /**
     * Always empty, so the targets carry no host or port.
     */
    internal fun getAuthoritiesByModule(module: Module): List<Authority> {
        return emptyList()
    }

    class Factory : UrlResolverFactory {
        override fun forProject(project: Project): UrlResolver? {
            // Returning null means this project gets no Ktor resolver.
            return if (hasKtorLibrary(project)) KtorUrlResolver(project) else null
        }
    }

}
