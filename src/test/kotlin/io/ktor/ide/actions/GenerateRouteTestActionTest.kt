/*
 * Tests the inlay action that writes a Ktor test for a route. The fixture takes the single inlay
 * on the sample's /users/{id} route string and that inlay's one action. run opens an editor on the
 * sample file, puts the caret inside the string and fires the action with a mouse click.
 * Messages.answer decides how each dialog or question is answered, and resetAnswers restores a
 * plain OK after each test. testFile finds ApplicationTest.kt under a content-root folder.
 */
package io.ktor.ide.actions

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.microservices.url.HTTP_SCHEMES
import com.intellij.microservices.url.inlay.UrlPathInlayAction
import com.intellij.microservices.url.inlay.UrlPathInlayHintsProviderSemElement
import com.intellij.microservices.url.references.UrlPathContext
import com.intellij.microservices.url.references.UrlPksParser
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.Messages
import com.intellij.semantic.SemContributor
import com.intellij.semantic.SemRegistrar
import example.ROUTE
import example.body
import example.Sample
import example.SampleProject
import io.ktor.ide.actions.test.KtorMultiRouteTestDialogImpl
import io.ktor.ide.actions.test.TestActionsUtils
import io.ktor.ide.actions.test.route.KtorRouteTestDialog
import java.awt.Component
import java.awt.Container
import java.awt.event.MouseEvent
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.JTextField
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UFile
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.UParameter
import org.junit.After
import org.junit.Test

class GenerateRouteTestActionTest {
    private val sample = Sample()
    private val string = sample.idRoute.valueArguments[0].sourcePsi!!
    /**
     * Every SEM contributor registers into a fresh registrar. single makes setup fail unless
     * exactly one inlay sits on the route string.
     */
    private val inlay = SemRegistrar().let { registrar ->
        PluginManagerCore.extensionsOf<SemContributor>("semContributor").forEach { it.registerSemProviders(registrar, sample.project) }
        registrar.getSemElements(UrlPathInlayHintsProviderSemElement.INLAY_HINT_SEM_KEY, string).single()
    }
    private val action: UrlPathInlayAction = inlay.actions.single()

    @After
    fun resetAnswers() {
        Messages.answer = { Messages.OK }
    }

    /**
     * Walks the component tree breadth first, one level per step, and stops when a level has no
     * children. It returns the first component of type T and throws if there is none.
     */
    private inline fun <reified T> find(component: Component): T =
        generateSequence(listOf(component)) { level -> level.flatMap { (it as? Container)?.components?.asList().orEmpty() }.ifEmpty { null } }
            .flatten().filterIsInstance<T>().first()

    private fun run(context: UrlPathContext = inlay.urlPathContext) {
        val editor = Editor(sample.project, Document(sample.file.sourcePsi.virtualFile))
        // One past the string's start puts the caret inside the literal rather than in front of
        // it.
        editor.caretModel.currentCaret.moveToOffset(string.textRange.startOffset + 1)
        action.actionPerformed(sample.file.sourcePsi, editor, context, MouseEvent(JPanel(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false))
    }

    /**
     * The result is null when no ApplicationTest.kt exists under root, which the tests read as no
     * test written.
     */
    private fun testFile(root: String = "test") =
        sample.module.contentRoot.findChild(root)!!.walk().find { it.name == "ApplicationTest.kt" }?.content

    @Test
    fun `the inlay action writes a test of the route into the test root`() {
        // The proposed name is "test", then the method, then the path parts: testGetUsersId.
        Messages.answer = { assertEquals("testGetUsersId", (it as KtorRouteTestDialog).testName); Messages.OK }
        run()
        val text = testFile()!!
        assertTrue(text.startsWith("package com.example\n"), text)
        listOf("import io.ktor.http.*", "import io.ktor.server.testing.*", "import kotlin.test.Test").forEach { assertTrue(it in text, it) }
        // The regex allows any whitespace between the class header, the @Test function and the
        // withTestApplication call that loads module().
        assertTrue(Regex("""class ApplicationTest \{\s+@Test\s+fun testGetUsersId\(\) \{\s+withTestApplication\(\{ module\(\) }\)""").containsMatchIn(text), text)
        assertTrue("handleRequest(HttpMethod.Get, \"/users/{id}\")" in text, text)
    }

    @Test
    fun `a second test of the same name gets an index`() {
        run()
        run()
        val names = Regex("""fun (\w+)""").findAll(testFile()!!).map { it.groupValues[1] }.toList()
        // The second run appends another function, and the name gets index 0 because
        // testGetUsersId is already taken.
        assertEquals(listOf("testGetUsersId", "testGetUsersId0"), names)
    }

    @Test
    fun `the test name must be given without slashes or quotes`() {
        // An empty name, a name with a slash and a name with a quote are each refused, so no file
        // is written.
        for (name in listOf("", "get/users", "it's")) {
            Messages.answer = { find<JTextField>((it as KtorRouteTestDialog).contentPanel).text = name; Messages.OK }
            run()
            assertNull(testFile(), name)
        }
        Messages.answer = { find<JTextField>((it as KtorRouteTestDialog).contentPanel).text = "gets a user"; Messages.OK }
        run()
        // A name with spaces is accepted and written in backticks.
        assertTrue("fun `gets a user`()" in testFile()!!)
    }

    @Test
    fun `several requests make a test of each checked row under its edited name`() {
        // With a POST context the dialog lists GET and POST in column 1. The test unchecks row 1
        // in column 0 and edits the name in column 3.
        Messages.answer = { dialog ->
            val table = find<JTable>((dialog as KtorMultiRouteTestDialogImpl).contentPanel)
            assertEquals(listOf("GET", "POST"), (0..1).map { table.getValueAt(it, 1) })
            table.setValueAt(false, 1, 0)
            assertTrue(table.editCellAt(0, 3))
            val field = table.editorComponent as JTextField
            field.text = "gets user"
            assertFalse(table.cellEditor.stopCellEditing())
            field.text = "getsUser"
            assertTrue(table.cellEditor.stopCellEditing())
            assertEquals(listOf("GET /users/{id} getsUser"), dialog.selectedUrls.map { "${it.method} ${it.url} ${it.testName}" })
            Messages.OK
        }
        // withMethod adds POST to the context, so two requests reach the dialog.
        run(inlay.urlPathContext.withMethod("POST"))
        val text = testFile()!!
        // Only the checked GET row is written, under the edited name; the unchecked POST row
        // leaves no HttpMethod.Post.
        assertTrue("fun getsUser()" in text && "HttpMethod.Post" !in text, text)
    }

    @Test
    fun `without a test root the test goes to the source root once the user agrees`() {
        // Without a test root, the action asks before writing into the source root.
        sample.module.testSourceRoot = null
        var questions = 0
        // The first question is refused, so nothing is written under src.
        Messages.answer = { if (it is Messages.Question) questions++; if (it is Messages.Question) Messages.CANCEL else Messages.OK }
        run()
        assertNull(testFile("src"))
        Messages.answer = { if (it is Messages.Question) questions++; Messages.OK }
        run()
        run()
        // After one agreement the third run asks nothing, and the two written tests are
        // testGetUsersId and testGetUsersId0.
        assertEquals(2, questions, "asked at the refusal and when agreeing, then no more")
        assertTrue("fun testGetUsersId0()" in testFile("src")!!)
    }

    @Test
    fun `a route outside any application call has no module method`() {
        val routes = object : SampleProject() {
            val lonely = route("get", ROUTE, "/lonely")
            val looped = route("get", ROUTE, "/looped")
            // loop calls itself and no application call encloses it, so the search must end
            // without a module for it.
            val loop: UMethod by lazy { UMethod("loop", listOf(UParameter("\$this", ROUTE)), body(looped, UCallExpression("loop", ROUTE, resolved = { loop.javaPsi })), isExtension = true) }
            val file = UFile.build(module, "a", "Routes.kt", listOf(UMethod("lonely", listOf(UParameter("\$this", ROUTE)), body(lonely), isExtension = true), loop))
        }
        // The sample's health route sits inside module, which is the Application extension the
        // search finds.
        assertEquals("module", TestActionsUtils.findApplicationExtension(sample.health.uastBody!!.expressions[0])?.name)
        assertNull(TestActionsUtils.findApplicationExtension(routes.lonely))
        assertNull(TestActionsUtils.findApplicationExtension(routes.looped))
    }

    @Test
    fun `test names are Kotlin names made of the method and the route`() {
        // An empty path gives EmptyRoute.
        assertEquals("testGetEmptyRoute", TestActionsUtils.calculateTestName("", "GET"))
        // The method is capitalized. Empty segments, braces and the lone "-" drop, and each
        // remaining part is capitalized: "post" with /api//v2/items/{name}/- gives
        // testPostApiV2ItemsName.
        assertEquals("testPostApiV2ItemsName", TestActionsUtils.calculateTestName("/api//v2/items/{name}/-", "post"))
    }

    @Test
    fun `the action is offered only for HTTP requests with a method in a Ktor module`() {
        val file = sample.file.sourcePsi
        val users = UrlPksParser().parseUrlPath("/users").urlPath
        // The action needs an http scheme, a method and a file in a Ktor module; a ws scheme, a
        // missing method or a module without Ktor each make it unavailable.
        assertTrue(action.isAvailable(file, UrlPathContext.supportingSchemes(HTTP_SCHEMES).subContext(users).withMethod("GET")))
        assertFalse(action.isAvailable(file, UrlPathContext.supportingSchemes(listOf("ws")).subContext(users).withMethod("GET")))
        assertFalse(action.isAvailable(file, UrlPathContext.supportingSchemes(HTTP_SCHEMES).subContext(users)))
        val plain = SampleProject(ktor = false).let { UFile.build(it.module, "p", "Plain.kt", listOf(UMethod("f"))).sourcePsi }
        assertFalse(action.isAvailable(plain, UrlPathContext.supportingSchemes(HTTP_SCHEMES).subContext(users).withMethod("GET")))
    }
}
