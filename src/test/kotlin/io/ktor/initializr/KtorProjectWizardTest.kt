/*
 * Tests the Ktor new-project wizard against a local generator stub. The stub is started once per
 * class, and its URL goes into the URL_PROPERTY system property. openSettingsStep creates the
 * builder's first wizard step, calls updateStep and polls until the loading panel stops loading.
 * field finds a control through the labelFor of the label with a given text, and onEdt runs Swing
 * work on the event thread. The cases cover sending settings and writing the project, validation,
 * an unreachable service, website checks and name helpers, list panes, and template and feature
 * parsing.
 */
package io.ktor.initializr

import com.google.gson.JsonParser
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.starters.JavaStartersBundle
import com.intellij.ide.util.projectWizard.ModuleWizardStep
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.ui.layout.panel
import io.ktor.initializr.api.KtorGeneratorWebAPI
import io.ktor.initializr.api.json.ProjectSettings
import io.ktor.initializr.api.json.parseKtorFeatureSearchResultList
import io.ktor.initializr.api.json.parseProjectSettingsTemplate
import io.ktor.initializr.intellij.KtorModuleBuilder
import io.ktor.initializr.intellij.KtorStarterBundle
import io.ktor.initializr.intellij.calculateGroupName
import io.ktor.initializr.intellij.calculateMavenName
import io.ktor.initializr.intellij.settings.CHECK_WEBSITE_FORMAT
import io.ktor.initializr.intellij.settings.createListPane
import java.awt.Component
import java.awt.Container
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import stubs.servers.generator.GeneratorServer

class KtorProjectWizardTest {
    private val builder = PluginManagerCore.extensionsOf<KtorModuleBuilder>("moduleBuilder").single()
    /**
     * Each test gets its own temporary folder as the project directory; tearDown deletes it and
     * disposes the context.
     */
    private val baseDir = Files.createTempDirectory("wizard").toFile()
    private val context = WizardContext(null, Disposer.newDisposable()).apply { projectFileDirectory = baseDir.path }

    @After
    fun tearDown() {
        // Resets the answer so that a test's custom reply does not carry into the next test.
        Messages.answer = { Messages.OK }
        Disposer.dispose(context.disposable)
        baseDir.deleteRecursively()
    }

    private fun openSettingsStep(): Pair<ModuleWizardStep, JBLoadingPanel> {
        val step = builder.createWizardSteps(context).first()
        val panel = step.getComponent() as JBLoadingPanel
        step.updateStep()
        // The step's panel loads asynchronously; this loop waits until loading ends and has no
        // time limit.
        while (panel.isLoading) Thread.sleep(10)
        return step to panel
    }

    private fun field(panel: Container, label: String): Component {
        // Depth-first walk over every nested component, each parent before its children.
        fun Container.walk(): Sequence<Component> = components.asSequence().flatMap { sequenceOf(it) + ((it as? Container)?.walk().orEmpty()) }
        // first throws if no label has this text. labelFor gives the control the label is attached
        // to.
        return panel.walk().filterIsInstance<JLabel>().first { it.text == label }.labelFor
    }

    private fun textField(panel: Container, key: String) = field(panel, KtorStarterBundle.message(key)) as JTextField

    private fun <T> onEdt(action: () -> T): T {
        var result: Result<T>? = null
        // invokeAndWait blocks until the action has run on the event thread. runCatching keeps any
        // exception so that getOrThrow rethrows it in the test thread.
        SwingUtilities.invokeAndWait { result = runCatching(action) }
        return result!!.getOrThrow()
    }

    @Test
    fun `the settings step sends the typed name and the template's defaults, and finishing writes the project`() {
        val (step, panel) = openSettingsStep()
        onEdt {
            textField(panel, "label.project.name").text = "shop"
            // Typing the name derives the artifact from the reversed website example.com plus the
            // name: com.example.shop.
            assertEquals("com.example.shop", textField(panel, "label.artifact").text)
            assertTrue(step.validate())
            step.updateDataModel()
        }
        // The settings hold the typed name and the template's defaults for website, engine, build
        // system and versions.
        assertEquals(ProjectSettings("shop", "example.com", "NETTY", "GRADLE_KTS", "2.3.12", "LAST_KOTLIN_VERSION"), builder.projectSettings)
        val location = File(baseDir, "shop")
        assertEquals(location, builder.outputLocation)
        assertEquals(location.path, context.projectFileDirectory)
        // Back on the step, a new name moves the location beside the old one, not into it.
        onEdt { textField(panel, "label.project.name").text = "store" }
        // Renaming moves the location to baseDir/store, beside baseDir/shop rather than inside it.
        assertEquals(File(baseDir, "store").path, (field(panel, JavaStartersBundle.message("title.project.location.label")) as TextFieldWithBrowseButton).text)

        builder.featureIds = listOf("sessions", "csrf")
        // The name and directory come from the context that updateDataModel filled.
        builder.createProject(context.projectName!!, context.projectFileDirectory!!)
        assertEquals("rootProject.name = \"shop\"\n", File(location, "settings.gradle.kts").readText())
        assertTrue("group = \"com.example\"" in File(location, "build.gradle.kts").readText())
        val application = File(location, "src/main/kotlin/com/example/Application.kt").readText()
        // The chosen features are installed in the given order, before routing.
        assertTrue("install(Sessions)\n    install(CSRF)\n    routing {" in application, application)
        assertTrue("EngineMain" in application)
        assertTrue("com.example.ApplicationKt.module" in File(location, "src/main/resources/application.conf").readText())
    }

    @Test
    fun `validate refuses a bad website and asks before emptying a location that holds files`() {
        val (step, panel) = openSettingsStep()
        val questions = mutableListOf<Any>()
        onEdt {
            textField(panel, "label.project.name").text = "busy"
            val website = textField(panel, "label.company.website")
            website.text = "example..org"
            assertFalse(step.validate())
            // A double dot fails validation, and the field's tooltip shows the reason.
            assertEquals(KtorStarterBundle.message("ktor.message.must.not.contain.double.dots"), website.toolTipText)
            website.text = "example.org"

            val location = File(baseDir, "busy").apply { mkdirs() }
            File(location, "keep.txt").writeText("")
            // Answering NO keeps the folder and its file and fails validation. Answering YES
            // deletes the folder and validation passes.
            Messages.answer = { questions += it; Messages.NO }
            assertFalse(step.validate())
            assertTrue(File(location, "keep.txt").exists())
            Messages.answer = { questions += it; Messages.YES }
            assertTrue(step.validate())
            assertFalse(location.exists())
        }
        // Each validate with the non-empty folder asks once, and the first question carries the
        // folder-not-empty title.
        assertEquals(2, questions.size)
        assertEquals(KtorStarterBundle.message("ktor.folder.not.empty.title"), (questions[0] as Messages.Question).title)
    }

    @Test
    fun `a service that can't be reached shows the error and leaves the step empty`() {
        // A free loopback port is taken and released at once, and the generator URL is then
        // pointed at it.
        val port = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        val questions = mutableListOf<Messages.Question>()
        Messages.answer = { questions += it as Messages.Question; Messages.OK }
        System.setProperty(KtorGeneratorWebAPI.URL_PROPERTY, "http://127.0.0.1:$port")
        try {
            val (_, panel) = openSettingsStep()
            // An empty invokeAndWait returns only after events queued earlier on the event thread
            // have run.
            onEdt { }
            // The failed load leaves the content panel with no components.
            assertEquals(0, panel.contentPanel.componentCount)
            assertEquals(KtorStarterBundle.message("title.error"), questions.single().title)
            assertTrue(questions.single().message.startsWith("Failed to connect to the project generator"))
        } finally {
            // Restores the stub's URL for the other tests, even when an assertion fails.
            System.setProperty(KtorGeneratorWebAPI.URL_PROPERTY, server.url)
        }
    }

    @Test
    fun `website format messages, group and Maven names`() {
        fun message(key: String, vararg params: Any) = KtorStarterBundle.message(key, *params)
        // Each failing check returns its message. A hyphen, a dot at either end, a double dot or a
        // part starting with a digit is refused.
        assertEquals(message("ktor.message.only.latin.characters.digits.dots.and.underscores.are.allowed.here"), CHECK_WEBSITE_FORMAT.checkText("exam-ple.org"))
        assertEquals(message("ktor.message.must.not.start.or.end.with.dot"), CHECK_WEBSITE_FORMAT.checkText("example.org."))
        assertEquals(message("ktor.message.must.not.contain.double.dots"), CHECK_WEBSITE_FORMAT.checkText("example..org"))
        assertEquals(
            message("ktor.message.part.is.incorrect.and.must.start.with.latin.character.or.some.other.symbols", "9app"),
            CHECK_WEBSITE_FORMAT.checkText("com.9app")
        )
        // Underscores pass the check, giving null.
        assertNull(CHECK_WEBSITE_FORMAT.checkText("my_site.example.org"))
        // An empty text fails as an empty part.
        assertEquals(message("ktor.message.part.is.incorrect.and.must.start.with.latin.character.or.some.other.symbols", ""), CHECK_WEBSITE_FORMAT.checkText(""))

        // The group reverses the website's parts. The Maven name is lowercased, its words are
        // joined with hyphens, and "!" is dropped.
        assertEquals("org.example", calculateGroupName("example.org"))
        assertEquals("my-ktor-app", calculateMavenName("My Ktor App!"))
    }

    @Test
    fun `a click in a list pane toggles its value once`() {
        val selected = mutableSetOf<Any?>()
        val pane = panel { createListPane(DefaultListModel<Any?>().apply { addElement("a"); addElement("b") }, selected, DefaultListCellRenderer()) }
        val list = pane.components.filterIsInstance<JScrollPane>().single().viewport.view as JList<*>
        // As a mouse click does: the selection moves on press, and the release ends the adjusting.
        for (index in listOf(0, 1)) {
            list.valueIsAdjusting = true
            list.selectedIndex = index
            list.valueIsAdjusting = false
        }
        list.clearSelection()
        // Each value is added exactly once, and clearing the selection afterwards removes neither.
        assertEquals(setOf<Any?>("a", "b"), selected)
    }

    @Test
    fun `a template without a key fails, a feature without a group gets Default`() {
        val template = JsonParser.parseString(URL("${server.url}/project/settings").readText()).asJsonObject
        // The stub's template has HOCON as the default configuration.
        assertEquals("HOCON", parseProjectSettingsTemplate(template).configuration.defaultId)
        template.remove("configuration_in")
        // Without the configuration_in key, the parser throws NullPointerException.
        assertFailsWith<NullPointerException> { parseProjectSettingsTemplate(template) }

        val feature = """{"xmlId":"x","name":"X","description":"d","vendor":"v","vendorUrl":"u","version":"1","requiredFeatures":["y"]}"""
        // A feature with no group key gets the group Default. Removing requiredFeatures makes
        // parsing throw.
        assertEquals("Default", parseKtorFeatureSearchResultList(JsonParser.parseString("[$feature]")).single().group)
        assertFailsWith<NullPointerException> {
            parseKtorFeatureSearchResultList(JsonParser.parseString("[${feature.replace(",\"requiredFeatures\":[\"y\"]", "")}]"))
        }
    }

    companion object {
        private lateinit var server: GeneratorServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Started once for the whole class; URL_PROPERTY points the generator API at the stub.
            server = GeneratorServer()
            System.setProperty(KtorGeneratorWebAPI.URL_PROPERTY, server.url)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.close()
        }
    }
}
