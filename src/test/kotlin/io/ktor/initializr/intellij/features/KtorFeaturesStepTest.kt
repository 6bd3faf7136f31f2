/*
 * Tests the wizard step where features are chosen. The first test drives the real wizard against a
 * local generator server, and the other two build a KtorFeaturesStepPanel straight from a fixed
 * feature list and call its search API. The helpers walk the visible Swing tree to find feature
 * rows and the counter label. waitFor polls on the EDT until asynchronous loading yields a value.
 * The companion starts the server once per class and points the generator API at it before any
 * test runs.
 */
package io.ktor.initializr.intellij.features

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.plugins.newui.PluginSearchTextField
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.ui.components.labels.LinkLabel
import io.ktor.initializr.api.KtorGeneratorWebAPI
import io.ktor.initializr.api.json.KtorFeatureSearchResult
import io.ktor.initializr.intellij.KtorModuleBuilder
import java.awt.Component
import java.awt.Container
import java.awt.event.MouseEvent
import java.io.File
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.AfterClass
import org.junit.BeforeClass
import stubs.servers.generator.GeneratorServer

class KtorFeaturesStepTest {
    /**
     * Pre-order walk: each visible child comes before its own visible descendants. A hidden
     * container is filtered out before recursion, so its whole subtree is skipped.
     */
    private fun Container.shown(): List<Component> =
        components.filter { it.isVisible }.flatMap { listOf(it) + ((it as? Container)?.shown().orEmpty()) }

    private fun Container.rows() = shown().filterIsInstance<ListKtorFeatureComponent>()

    /**
     * single() throws unless exactly one counter label is visible.
     */
    private fun Container.count() = shown().filterIsInstance<AddedFeaturesComponent>().single().text

    /**
     * Must not be called on the EDT, where invokeAndWait throws. runCatching keeps the action's
     * own exception so getOrThrow rethrows it on the caller's thread. result is always set once
     * invokeAndWait returns, so the !! holds.
     */
    private fun <T> onEdt(action: () -> T): T {
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(action) }
        return result!!.getOrThrow()
    }

    private fun <T : Any> waitFor(get: () -> T?): T {
        // Up to 250 tries 20 ms apart, about 5 seconds plus EDT time. repeat is inline, so return
        // leaves waitFor with the first non-null value.
        repeat(250) { onEdt(get)?.let { return it }; Thread.sleep(20) }
        error("timed out")
    }

    /**
     * Group, vendor, link and version are fixed; the trailing ids become the feature's required
     * list.
     */
    private fun feature(id: String, name: String, description: String, vararg required: String) =
        KtorFeatureSearchResult(id, name, "Group", description, "JetBrains", "https://www.jetbrains.com", "1", required.toList())

    private fun openPanel(features: List<KtorFeatureSearchResult>): Pair<KtorFeaturesStepPanel, Container> {
        // The features are given directly, so this panel loads nothing. The pair lets tests call
        // the step's search API and inspect the tree built by createPanel.
        val stepPanel = KtorFeaturesStepPanel(KtorModuleBuilder(), KtorGeneratorWebAPI(), KtorFeatureModel.Factory(), features)
        return stepPanel to stepPanel.createPanel()
    }

    @Test
    fun `ticking a feature that requires another selects both, counts them and generates both`() {
        // single() fails unless exactly one builder is registered under moduleBuilder.
        val builder = PluginManagerCore.extensionsOf<KtorModuleBuilder>("moduleBuilder").single()
        val context = WizardContext(null, Disposer.newDisposable())
        context.projectFileDirectory = Files.createTempDirectory("features").toString()
        // The first two steps are settings, then features.
        val (settingsStep, featuresStep) = builder.createWizardSteps(context)
        val settingsPanel = settingsStep.getComponent() as JBLoadingPanel
        settingsStep.updateStep()
        // Waits until whatever updateStep started on the settings panel has finished loading.
        waitFor { settingsPanel.takeIf { !it.isLoading } }
        onEdt { settingsStep.updateDataModel() }
        val panel = featuresStep.getComponent() as Container
        featuresStep.updateStep()
        // ifEmpty turns an empty list into null, so waitFor keeps polling until rows appear.
        val mainRows = waitFor { panel.rows().ifEmpty { null } }

        // The user types a query; the search runs once the text rests.
        onEdt { panel.shown().filterIsInstance<PluginSearchTextField>().single().textEditor.text = "csrf" }
        // The search shows its own row component, so this waits for one row that is not one of the
        // main list's rows.
        val result = waitFor { panel.rows().singleOrNull()?.takeIf { it !in mainRows } }
        onEdt { result.checkBox.doClick() }
        // The ticked feature comes first and its required feature after it.
        assertEquals(listOf("csrf", "sessions"), builder.featureIds)
        // The tick in the search result is mirrored into the main list, which keeps its own order,
        // Sessions before CSRF.
        assertEquals(listOf("Sessions", "CSRF"), mainRows.filter { it.checkBox.isSelected }.map { it.model.feature.name })
        assertEquals("Features added: 2", panel.count())
        // Ticking auth and then unticking csrf leaves sessions selected and appends auth, so the
        // count stays at 2.
        onEdt { mainRows.first { it.model.feature.id == "auth" }.checkBox.doClick() }
        onEdt { result.checkBox.doClick() }
        assertEquals(listOf("sessions", "auth"), builder.featureIds)
        assertEquals("Features added: 2", panel.count())

        builder.createProject(context.projectName!!, context.projectFileDirectory!!)
        featuresStep.disposeUIResources()
        // Collects every trimmed line containing install( across all generated files, in walk and
        // line order.
        val installs = File(context.projectFileDirectory!!).walk().filter { it.isFile }
            .flatMap { it.readLines() }.filter { "install(" in it }.map { it.trim() }.toList()
        assertEquals(listOf("install(Sessions)", "install(Authentication)"), installs)
        File(context.projectFileDirectory!!).deleteRecursively()
    }

    @Test
    fun `the search puts the features that match most words first and ignores empty words`() = onEdt {
        val (stepPanel, panel) = openPanel(listOf(
            feature("sessions", "Sessions", "Cookie sessions"),
            feature("routing", "Routing", "Routing of requests"),
            feature("json", "JSON", "JSON for routing, and json")
        ))
        // The double space gives an empty word, which is ignored. JSON matches json and routing
        // (its description says routing), so it scores 2 and comes first. Routing matches 1.
        // Sessions matches 0 and is dropped.
        stepPanel.setSearchQuery("json  routing")
        assertEquals(listOf("JSON", "Routing"), panel.rows().map { it.model.feature.name })
        // A blank query shows no rows at all rather than the main list.
        stepPanel.setSearchQuery("  ")
        assertEquals(emptyList(), panel.rows())
    }

    @Test
    fun `leaving the search restores the main list and its selection in the details page`() = onEdt {
        val (stepPanel, panel) = openPanel(listOf(
            feature("routing", "Routing", "Routing of requests"),
            feature("resources", "Resources", "Type-safe routes", "routing"),
            feature("sessions", "Sessions", "Cookie sessions")
        ))
        val details = panel.shown().filterIsInstance<KtorFeatureDetailsPageComponent>().single()
        val mainRows = panel.rows()
        // The details page starts on the first feature of the list.
        assertEquals("routing", details.model!!.feature.id)
        val resources = mainRows[1]
        // A mouse press on a row selects it in the details page.
        resources.dispatchEvent(MouseEvent(resources, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false))
        assertEquals("resources", details.model!!.feature.id)

        // The link of the required feature searches for it, which clears the details page.
        details.shown().filterIsInstance<LinkLabel<*>>().single { it.text == "Routing" }.doClick()
        // The link sets the query to the required feature's name, not its id.
        assertEquals("Routing", stepPanel.getSearchQuery())
        assertEquals(listOf("Routing"), panel.rows().map { it.model.feature.name })
        assertNull(details.model)
        val found = panel.rows().single()
        found.dispatchEvent(MouseEvent(found, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false))
        assertEquals("routing", details.model!!.feature.id)

        // A null query leaves search mode.
        stepPanel.setSearchQuery(null)
        assertNull(stepPanel.getSearchQuery())
        // The main list comes back as the same row components. The details page returns to the
        // selection made before the search, not the row picked among the results.
        assertEquals(mainRows, panel.rows())
        assertEquals("resources", details.model!!.feature.id)
        stepPanel.dispose()
    }

    companion object {
        /**
         * Shared by all tests of the class and set before any of them runs.
         */
        private lateinit var server: GeneratorServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = GeneratorServer()
            // Set before any test constructs KtorGeneratorWebAPI, which openPanel does too.
            System.setProperty(KtorGeneratorWebAPI.URL_PROPERTY, server.url)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.close()
    }
}
