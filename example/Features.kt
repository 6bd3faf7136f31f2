package example

import com.intellij.ide.plugins.newui.PluginSearchTextField
import io.ktor.initializr.intellij.features.AddedFeaturesComponent
import io.ktor.initializr.intellij.features.ListKtorFeatureComponent
import java.awt.Component
import java.awt.Container
import java.nio.file.Files

/** The components on screen under this container: hidden cards and their contents are left out. */
private fun Container.shown(): Sequence<Component> =
    components.asSequence().filter { it.isVisible }.flatMap { sequenceOf(it) + ((it as? Container)?.shown().orEmpty()) }

/** Waits until the rows on screen under [root] are the ones that [accept] wants. */
private fun rowsWhen(root: Container, accept: (List<ListKtorFeatureComponent>) -> Boolean): List<ListKtorFeatureComponent> {
    // There is no timeout: this spins until the rows match.
    while (true) {
        // Components are read on the event thread, but the sleep happens on the calling thread so
        // the UI can update between polls.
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
    val directory = Files.createTempDirectory("ktor-features").resolve("ktor-sample").toFile()
    wizard(directory, {}) { builder, featuresStep ->
        val panel = loaded(featuresStep)
        // The full list is kept as it is before any search, and later steps compare against it.
        val mainRows = rowsWhen(panel) { it.isNotEmpty() }
        println("Features of Ktor ${builder.projectSettings!!.ktorVersion}: ${mainRows.size}")
        val search = onEdt { panel.shown().filterIsInstance<PluginSearchTextField>().single() }

        onEdt { search.textEditor.text = "auth" }
        // Rows from the main list may still be shown before the search applies, so only a list
        // with none of them counts as the result.
        val results = rowsWhen(panel) { rows -> rows.isNotEmpty() && rows.none { it in mainRows } }
        println("Search \"auth\": ${results.joinToString { it.model.feature.name }}")
        onEdt { results.first().checkBox.doClick() }

        onEdt { search.textEditor.text = "" }
        // The full list is back only when the same row components are shown in the same order.
        rowsWhen(panel) { it == mainRows }
        // This throws if no feature requires another.
        val requiring = mainRows.first { it.model.requiredFeatures.isNotEmpty() }
        onEdt { requiring.checkBox.doClick() }
        println("Ticked ${requiring.model.feature.name}, which requires ${requiring.model.requiredFeatures.joinToString { it.name }}")

        onEdt {
            println("Selected: ${mainRows.filter { it.checkBox.isSelected }.joinToString { it.model.feature.name }}")
            println("Count shown: ${panel.shown().filterIsInstance<AddedFeaturesComponent>().single().text}")
            // check throws if the step refuses its input; updateDataModel moves the ticks into the
            // builder, so featureIds is read after it.
            check(featuresStep.validate())
            featuresStep.updateDataModel()
        }
        println("Features sent: ${builder.featureIds}")
    }.walk().filter { it.isFile }.sorted().forEach { file ->
        file.readLines().filter { "install(" in it }.forEach { println("${file.name}: ${it.trim()}") }
    }
}
