package example

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.plugins.newui.PluginSearchTextField
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBLoadingPanel
import io.ktor.initializr.api.KtorGeneratorWebAPI
import io.ktor.initializr.intellij.KtorModuleBuilder
import io.ktor.initializr.intellij.features.AddedFeaturesComponent
import io.ktor.initializr.intellij.features.ListKtorFeatureComponent
import java.awt.Component
import java.awt.Container
import java.io.File
import java.nio.file.Files
import javax.swing.SwingUtilities
import stubs.servers.generator.GeneratorServer

/** The components on screen under this container: hidden cards and their contents are left out. */
private fun Container.shown(): Sequence<Component> =
    components.asSequence().filter { it.isVisible }.flatMap { sequenceOf(it) + ((it as? Container)?.shown().orEmpty()) }

private fun <T> onEdt(action: () -> T): T {
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
}

/** Waits until the rows on screen under [root] are the ones that [accept] wants. */
private fun rowsWhen(root: Container, accept: (List<ListKtorFeatureComponent>) -> Boolean): List<ListKtorFeatureComponent> {
    while (true) {
        val rows = onEdt { root.shown().filterIsInstance<ListKtorFeatureComponent>().toList() }
        if (accept(rows)) return rows
        Thread.sleep(20)
    }
}

/**
 * The new project wizard with its features step, on the replacement generator service: the
 * settings step keeps its defaults in a new temporary directory; at the features step the user
 * searches "auth", ticks the first result, clears the search and ticks the first feature that
 * requires another. Prints the features selected and the count shown, finishes the wizard and
 * prints the lines of the generated project that install the features.
 */
fun runFeatures() {
    GeneratorServer().use { server ->
        System.setProperty(KtorGeneratorWebAPI.URL_PROPERTY, server.url)
        val builder = PluginManagerCore.extensionsOf<KtorModuleBuilder>("moduleBuilder").single()
        val context = WizardContext(null, Disposer.newDisposable())
        context.projectFileDirectory = Files.createTempDirectory("ktor-features").toString()
        val steps = builder.createWizardSteps(context)
        val (settingsStep, featuresStep) = steps

        val settingsPanel = settingsStep.getComponent() as JBLoadingPanel
        settingsStep.updateStep()
        while (settingsPanel.isLoading) Thread.sleep(20)
        onEdt {
            check(settingsStep.validate())
            settingsStep.updateDataModel()
        }

        val panel = featuresStep.getComponent() as JBLoadingPanel
        featuresStep.updateStep()
        while (panel.isLoading) Thread.sleep(20)
        val mainRows = rowsWhen(panel) { it.isNotEmpty() }
        println("Features of Ktor ${builder.projectSettings!!.ktorVersion}: ${mainRows.size}")
        val search = onEdt { panel.shown().filterIsInstance<PluginSearchTextField>().single() }

        onEdt { search.textEditor.text = "auth" }
        val results = rowsWhen(panel) { rows -> rows.isNotEmpty() && rows.none { it in mainRows } }
        println("Search \"auth\": ${results.joinToString { it.model.feature.name }}")
        onEdt { results.first().checkBox.doClick() }

        onEdt { search.textEditor.text = "" }
        rowsWhen(panel) { it == mainRows }
        val requiring = mainRows.first { it.model.requiredFeatures.isNotEmpty() }
        onEdt { requiring.checkBox.doClick() }
        println("Ticked ${requiring.model.feature.name}, which requires ${requiring.model.requiredFeatures.joinToString { it.name }}")

        onEdt {
            println("Selected: ${mainRows.filter { it.checkBox.isSelected }.joinToString { it.model.feature.name }}")
            println("Count shown: ${panel.shown().filterIsInstance<AddedFeaturesComponent>().single().text}")
            check(featuresStep.validate())
            featuresStep.updateDataModel()
        }
        println("Features sent: ${builder.featureIds}")
        builder.createProject(context.projectName!!, context.projectFileDirectory!!)
        steps.forEach { it.disposeUIResources() }
        Disposer.dispose(context.disposable)
        File(context.projectFileDirectory!!).walk().filter { it.isFile }.sorted().forEach { file ->
            file.readLines().filter { "install(" in it }.forEach { println("${file.name}: ${it.trim()}") }
        }
    }
}
