package example

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.starters.JavaStartersBundle
import com.intellij.ide.util.projectWizard.ModuleWizardStep
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBLoadingPanel
import io.ktor.initializr.api.KtorGeneratorWebAPI
import io.ktor.initializr.intellij.KtorModuleBuilder
import io.ktor.initializr.intellij.KtorStarterBundle
import java.awt.Component
import java.awt.Container
import java.io.File
import java.nio.file.Files
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import stubs.servers.generator.GeneratorServer

/** The component that the label with [text] labels, under [root]. */
private fun labelledBy(root: Container, text: String): Component {
    // Unlike shown(), this walk includes hidden components.
    fun Container.walk(): Sequence<Component> = components.asSequence().flatMap { sequenceOf(it) + ((it as? Container)?.walk().orEmpty()) }
    return root.walk().filterIsInstance<JLabel>().first { it.text == text }.labelFor
}

/**
 * invokeAndWait throws when called on the event thread, so calls to onEdt must not be nested.
 */
internal fun <T> onEdt(action: () -> T): T {
    var result: Result<T>? = null
    // Exceptions from the action are caught on the event thread and rethrown to the caller by
    // getOrThrow.
    SwingUtilities.invokeAndWait { result = runCatching(action) }
    // invokeAndWait returns only after the action ran, so result is set here.
    return result!!.getOrThrow()
}

/** Shows the step and waits until it has loaded what it shows. */
internal fun loaded(step: ModuleWizardStep): JBLoadingPanel {
    val panel = step.getComponent() as JBLoadingPanel
    // updateStep starts the loading; the poll has no timeout.
    step.updateStep()
    while (panel.isLoading) Thread.sleep(20)
    return panel
}

/**
 * Goes through the registered module builder's wizard the way the IDE would, with the replacement
 * generator service: [settings] fills the loaded settings step, [features] (when given) works the
 * features step; then the wizard finishes in [directory], which is returned.
 */
internal fun wizard(
    directory: File,
    settings: (JBLoadingPanel) -> Unit,
    features: ((KtorModuleBuilder, ModuleWizardStep) -> Unit)? = null
): File = GeneratorServer().use { server ->
    System.setProperty(KtorGeneratorWebAPI.URL_PROPERTY, server.url)
    val builder = PluginManagerCore.extensionsOf<KtorModuleBuilder>("moduleBuilder").single()
    val context = WizardContext(null, Disposer.newDisposable())
    // Only the parent is given; the settings step can change projectFileDirectory, which is read
    // back after it.
    context.projectFileDirectory = directory.parent
    val steps = builder.createWizardSteps(context)
    val settingsStep = steps[0]
    val panel = loaded(settingsStep)
    onEdt {
        settings(panel)
        println("Settings step valid: ${settingsStep.validate()}")
        settingsStep.updateDataModel()
    }
    println("Settings sent: ${builder.projectSettings}, features ${builder.featureIds}")
    // steps[1] is taken as the features step.
    features?.invoke(builder, steps[1])

    // Both !! fail unless the settings step set a name and a directory.
    builder.createProject(context.projectName!!, context.projectFileDirectory!!)
    // The steps' UI is released before the context's disposable.
    steps.forEach { it.disposeUIResources() }
    Disposer.dispose(context.disposable)
    File(context.projectFileDirectory!!)
}

/**
 * The new project wizard with the replacement generator service: the settings step loads its
 * template, gets the name demo, the website example.org and a new temporary location, and the
 * wizard finishes with no feature chosen; prints the files generated there.
 */
fun runWizard() {
    val location = Files.createTempDirectory("ktor-wizard").resolve("demo").toFile()
    wizard(location, { panel ->
        (labelledBy(panel, KtorStarterBundle.message("label.project.name")) as JTextField).text = "demo"
        (labelledBy(panel, KtorStarterBundle.message("label.company.website")) as JTextField).text = "example.org"
        (labelledBy(panel, JavaStartersBundle.message("title.project.location.label")) as TextFieldWithBrowseButton).text = location.path
    })
    location.walk().filter { it.isFile }.sorted().forEach {
        println("--- ${it.relativeTo(location)}")
        print(it.readText())
    }
}
