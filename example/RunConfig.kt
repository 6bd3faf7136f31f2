/*
 * Walks Swing component trees to reach a field inside a run configuration editor. With that, it
 * builds a Ktor run configuration from the single registered configuration type and round-trips it
 * through its editor: reset, edit one field, apply, print.
 */
package example

import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.ui.CommonJavaParametersPanel
import com.intellij.ide.plugins.PluginManagerCore
import io.ktor.initializr.intellij.run.KtorRunConfiguration
import java.awt.Component
import java.awt.Container

/** The component and every component inside it. */
fun Component.descendants(): Sequence<Component> =
    sequenceOf(this) + (this as? Container)?.components.orEmpty().asSequence().flatMap { it.descendants() }

/**
 * Components of type T anywhere in the tree, in preorder with the component itself first; reified
 * so the type test works at run time.
 */
inline fun <reified T> Component.find(): List<T> = descendants().filterIsInstance<T>().toList()

/**
 * Creates a Ktor run configuration through the registered type for the sample module, edits it in
 * its editor the way a user would and prints it.
 */
fun runConfiguration(sample: Sample) {
    println("== Run configuration")
    // single() requires exactly one configuration type here, and exactly one factory below; the
    // cast fails unless the template is a KtorRunConfiguration.
    val type = PluginManagerCore.extensionsOf<ConfigurationType>("configurationType").single()
    val configuration = type.getConfigurationFactories().single().createTemplateConfiguration(sample.project) as KtorRunConfiguration
    configuration.configurationModule.module = sample.module
    configuration.mainClassName = "com.example.ApplicationKt"
    val editor = configuration.getConfigurationEditor()
    val screen = editor.component
    // resetFrom loads the configuration into the editor before the field is typed into, so the
    // typed value is not overwritten; applyTo then copies the editor's state back for printing.
    editor.resetFrom(configuration)
    // Throws unless the editor holds exactly one CommonJavaParametersPanel.
    screen.find<CommonJavaParametersPanel>().single().programParametersComponent.component.text = "-port=8080"
    editor.applyTo(configuration)
    with(configuration) {
        println("${type.getDisplayName()} configuration '$name': main class $runClass, program parameters '${getProgramParameters()}', module ${configurationModule.module}")
        // The JRE path is printed only when the alternative JRE is enabled.
        println("JRE ${if (isAlternativeJrePathEnabled) alternativeJrePath else "default"}, include provided scope $includeProvidedScope, shorten command line $shortenCommandLine")
    }
}
