/*
 * Tests the Ktor endpoints provider and URL resolver against sample projects built from UAST
 * trees. Each is the single registered extension of its point. endpoints flattens every endpoint
 * group of the sample's module into "text location" strings. resolve parses a path and asks the
 * project's resolver for its targets under the http scheme. The cases cover the sample routing
 * file, nested route prefixes, functions that call themselves, and a project without the Ktor
 * library.
 */
package io.ktor.ide

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.microservices.endpoints.EndpointsProvider
import com.intellij.microservices.endpoints.ModuleEndpointsFilter
import com.intellij.microservices.url.UrlResolveRequest
import com.intellij.microservices.url.UrlResolverFactory
import com.intellij.microservices.url.references.UrlPksParser
import com.intellij.psi.PsiFile
import example.ROUTE
import example.ROUTING
import example.Sample
import example.SampleProject
import example.body
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UFile
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.UParameter
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class KtorEndpointsTest {
    /**
     * single makes setup fail unless exactly one provider is registered under this extension
     * point.
     */
    @Suppress("UNCHECKED_CAST")
    private val provider = PluginManagerCore.extensionsOf<EndpointsProvider<PsiFile, KtorUrlMapping>>("microservices.endpointsProvider").single()
    private val factory = PluginManagerCore.extensionsOf<UrlResolverFactory>("microservices.urlResolverFactory").single()

    /**
     * Each presentation joins presentableText, such as "GET /users/{id}", with locationString, the
     * file name. Groups and endpoints keep the provider's order, which the list assertions depend
     * on.
     */
    private fun endpoints(sample: SampleProject) =
        provider.getEndpointGroups(sample.project, ModuleEndpointsFilter(sample.module, false, false)).flatMap { group ->
            provider.getEndpoints(group).map { provider.getEndpointPresentation(group, it).let { p -> "${p.presentableText} ${p.locationString}" } }
        }

    /**
     * The !! makes a missing resolver fail the test. Only the parsed urlPath of url is passed,
     * under the http scheme with a null host.
     */
    private fun resolve(sample: SampleProject, url: String) =
        factory.forProject(sample.project)!!.resolve(UrlResolveRequest("http", null, UrlPksParser().parseUrlPath(url).urlPath))

    @Test
    fun `the endpoints provider lists every route of the routing file`() {
        val sample = Sample()
        assertEquals(EndpointsProvider.Status.HAS_ENDPOINTS, provider.getStatus(sample.project))
        assertEquals(
            listOf("GET / Application.kt", "GET /users/{id} Application.kt", "POST /users Application.kt", "GET /health Application.kt", "GET /list/{page} Application.kt"),
            endpoints(sample)
        )
    }

    @Test
    fun `the URL resolver finds the route of a path`() {
        val sample = Sample()
        val target = resolve(sample, "/users/42").single()
        assertEquals(setOf("GET"), target.methods)
        assertEquals("/users/{id}", target.path.presentation)
        assertEquals(sample.idRoute.sourcePsi, target.resolveToPsiElement())
        // A path that matches no route gives no targets.
        assertTrue(resolve(sample, "/nothing").none())
        // getVariants yields one variant per route, the same five routes the endpoints test lists.
        assertEquals(5, factory.forProject(sample.project)!!.getVariants().count())
    }

    @Test
    fun `nested route prefixes join and pop back, empty segments drop and variables match any value`() {
        val sample = object : SampleProject() {
            val file = UFile.build(module, "a", "Routes.kt", listOf(UMethod("module", body = body(call("routing", example.APPLICATION, emptyList(), example.lambda(
                route("route", ROUTING, "/a/", route("route", ROUTING, "b", route("get", ROUTING, "/{x}/")), route("get", ROUTING, "//d"))
            ))))))
        }
        // "/a/" and "b" join to /a/b, and the inner get adds /{x}. The second get sits under /a/
        // only, and its "//d" loses the empty segment, giving /a/d.
        assertEquals(listOf("GET /a/b/{x} Routes.kt", "GET /a/d Routes.kt"), endpoints(sample))
        assertEquals("/a/b/{x}", resolve(sample, "/a/b/7").single().path.presentation)
        // /a/b has no handler of its own, only its child get, so nothing resolves there.
        assertTrue(resolve(sample, "/a/b").none())
    }

    @Test
    fun `functions that call themselves are walked once`() {
        val sample = object : SampleProject() {
            // lazy lets nested refer to itself through the resolved callback, which makes a call
            // cycle that the walk must not follow forever.
            val nested: UMethod by lazy {
                UMethod("nested", listOf(UParameter("\$this", ROUTE)), body(route("get", ROUTE, "/n"), UCallExpression("nested", ROUTE, resolved = { nested.javaPsi })), isExtension = true)
            }
            val setup: UMethod by lazy {
                // setup calls itself before entering routing, which adds a second cycle.
                UMethod("setup", body = body(UCallExpression("setup", null, resolved = { setup.javaPsi }),
                    call("routing", example.APPLICATION, emptyList(), example.lambda(UCallExpression("nested", ROUTING, resolved = { nested.javaPsi })))))
            }
            val file = UFile.build(module, "a", "Routes.kt", listOf(setup, nested))
        }
        assertEquals(listOf("GET /n Routes.kt"), endpoints(sample))
        assertEquals("/n", resolve(sample, "/n").single().path.presentation)
        // With visitCalls the collection follows calls into other functions; the single /n shows
        // each cycle is walked once.
        assertEquals(listOf("/n"), sample.file.collectUrlMappingsInside(visitCalls = true).map { it.urlPath.presentation })
    }

    @Test
    fun `without the Ktor library there are no endpoints and no resolver`() {
        val sample = object : SampleProject(ktor = false) {
            val file = UFile.build(module, "a", "Routes.kt", listOf(UMethod("module", body = body(call("routing", example.APPLICATION, emptyList(), example.lambda(route("get", ROUTING, "/")))))))
        }
        // Without the library the provider reports UNAVAILABLE and lists nothing, though the file
        // has a route, and forProject returns null.
        assertEquals(EndpointsProvider.Status.UNAVAILABLE, provider.getStatus(sample.project))
        assertTrue(endpoints(sample).isEmpty())
        assertNull(factory.forProject(sample.project))
    }
}
