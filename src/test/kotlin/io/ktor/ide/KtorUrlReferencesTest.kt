/*
 * Tests the references and inlay hints the plugin puts on string literals. references registers
 * every psi.referenceContributor extension into a fresh PsiReferenceRegistrar and asks for the
 * references of a string's source PSI. inlays does the same with every semContributor and the
 * inlay-hint SEM key. The cases cover a client URL resolving to its server route, route inlays,
 * path variables, receivers that are not routes, client parameter names and location classes.
 */
package io.ktor.ide

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.microservices.uast.url.UrlPathReference
import com.intellij.microservices.url.inlay.UrlPathInlayHintsProviderSemElement
import com.intellij.microservices.utils.pathVariables.PathVariable
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.psi.impl.source.PsiClassReferenceType
import com.intellij.semantic.SemContributor
import com.intellij.semantic.SemRegistrar
import example.APPLICATION
import example.BLOCK
import example.HTTP_CLIENT
import example.ROUTING
import example.STRING
import example.Sample
import example.SampleProject
import example.body
import example.lambda
import example.str
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UFile
import org.jetbrains.uast.UMethod
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class KtorUrlReferencesTest {
    /**
     * A new registrar per call holds only the providers the contributors register at that moment.
     */
    private fun references(sample: SampleProject, string: UExpression) = PsiReferenceRegistrar().apply {
        PluginManagerCore.extensionsOf<PsiReferenceContributor>("psi.referenceContributor").forEach { it.registerReferenceProviders(this) }
    }.getReferences(string.sourcePsi!!)

    private fun inlays(sample: SampleProject, string: UExpression) = SemRegistrar().apply {
        PluginManagerCore.extensionsOf<SemContributor>("semContributor").forEach { it.registerSemProviders(this, sample.project) }
    }.getSemElements(UrlPathInlayHintsProviderSemElement.INLAY_HINT_SEM_KEY, string.sourcePsi!!)

    @Test
    fun `a client call's URL resolves to the server route`() {
        val sample = Sample()
        // The client call's first argument, its URL string, must resolve to exactly the source PSI
        // of the /users/{id} route call.
        assertEquals(listOf(sample.idRoute.sourcePsi), references(sample, sample.clientCall.valueArguments[0]).map { it.resolve() })
    }

    @Test
    fun `a route string gets an inlay with its method and full path`() {
        val sample = Sample()
        val inlay = inlays(sample, sample.idRoute.valueArguments[0]).single()
        // The inlay's resolve requests carry the route's method and its full path: GET
        // /users/{id}.
        assertEquals(listOf("GET /users/{id}"), inlay.urlPathContext.resolveRequests.map { "${it.method} ${it.path.presentation}" })
    }

    @Test
    fun `call parameters refer to the path variable of the enclosing route`() {
        val sample = Sample()
        // The cast fails the test unless the reference resolves to a PathVariable. Its parent is
        // the route's path string, which declares {id}.
        val variable = references(sample, sample.idParameter).single().resolve() as PathVariable
        assertEquals("id", variable.name)
        assertEquals(sample.idRoute.valueArguments[0].sourcePsi, variable.parent)
    }

    @Test
    fun `a route call on a receiver that is no Route gets no server reference`() {
        val sample = object : SampleProject() {
            val string = str("/x")
            // The string sits in a get call whose receiver type is a.Other, not a Route type.
            val file = UFile.build(module, "a", "A.kt", listOf(UMethod("f", body = body(route("get", PsiClassType("a.Other"), null, string)))))
        }
        // Because the receiver is no Route, the string gets no server reference.
        assertTrue(references(sample, sample.string).isEmpty())
    }

    @Test
    fun `the client inlay takes only strings bound to a urlString or path parameter`() {
        val sample = object : SampleProject() {
            val url = str("/a")
            val other = str("/b")
            val file = UFile.build(module, "a", "A.kt", listOf(UMethod("f", body = body(
                call("get", HTTP_CLIENT, listOf("urlString" to STRING), url),
                call("post", HTTP_CLIENT, listOf("host" to STRING), other)
            ))))
        }
        // Only the argument bound to urlString gives an inlay with its path; the argument bound to
        // host gives none.
        assertEquals(listOf("/a"), inlays(sample, sample.url).map { it.urlPathContext.resolveRequests.single().path.presentation })
        assertTrue(inlays(sample, sample.other).isEmpty())
    }

    @Test
    fun `a location path joins the prefixes of the routes that use its class`() {
        val sample = object : SampleProject() {
            val path = str("/items/{id}")
            val location = UClass("ItemLoc", annotations = listOf(UAnnotation("io.ktor.locations.Location", listOf("path" to path))))
            val file = UFile.build(module, "a", "A.kt", listOf(
                UMethod("module", body = body(call("routing", APPLICATION, listOf("configuration" to BLOCK), lambda(
                    route("route", ROUTING, "/api", route("get", ROUTING, null, typeArguments = listOf(PsiClassReferenceType("a.ItemLoc") { location.javaPsi })))
                )))),
                location
            ))
        }
        val reference = references(sample, sample.path).single() as UrlPathReference
        // The enclosing /api route prefixes the location path /items/{id}, giving /api/items/{id}.
        // multiResolve finds the GET route.
        assertEquals(listOf("/api/items/{id}"), reference.context.resolveRequests.map { it.path.presentation })
        assertEquals(listOf("GET"), reference.multiResolve().flatMap { it.methods })
    }
}
