/*
 * Tests the editor of the Ktor run configuration. newConfiguration finds the configuration type
 * registered as an extension and creates a template configuration. Each classIn call adds a file
 * holding one class to a module. The first test round-trips settings through resetFrom and
 * applyTo. The second checks which modules the combo offers and how typing a main class moves the
 * selection.
 */
package io.ktor.initializr.intellij.run

import com.intellij.application.options.ModuleDescriptionsComboBox
import com.intellij.execution.ShortenCommandLine
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.ui.CommonJavaParametersPanel
import com.intellij.execution.ui.JrePathEditor
import com.intellij.execution.ui.ShortenCommandLineModeCombo
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.module.Module
import com.intellij.psi.PsiClass
import com.intellij.ui.EditorTextFieldWithBrowseButton
import com.intellij.ui.components.JBCheckBox
import example.SampleProject
import example.find
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UFile
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class KtorRunConfigurationTest {
    /**
     * single() fails unless there is exactly one KtorRunConfigurationType and exactly one factory.
     */
    private fun newConfiguration(sample: SampleProject) =
        PluginManagerCore.extensionsOf<ConfigurationType>("configurationType").filterIsInstance<KtorRunConfigurationType>().single()
            .getConfigurationFactories().single().createTemplateConfiguration(sample.project) as KtorRunConfiguration

    /** A file of the module with the class `pkg.name`. */
    private fun classIn(module: Module, pkg: String, name: String) = UClass(name).also { UFile.build(module, pkg, "$name.kt", listOf(it)) }

    @Test
    fun `reset then apply shows nested classes with dots and stores them under their runtime name`() {
        val sample = SampleProject()
        val outer = classIn(sample.module, "a", "Outer").javaPsi
        // Setting containingClass makes Inner's runtime name a.Outer$Inner while its qualified
        // name is a.Outer.Inner.
        outer.addChild(PsiClass(sample.project, "Inner", "a.Outer.Inner").also { it.containingClass = outer })
        val configuration = newConfiguration(sample).apply {
            configurationModule.module = sample.module
            mainClassName = "a.Outer\$Inner"
            setProgramParameters("-port=8080")
            alternativeJrePath = "/opt/jdk-17"
            isAlternativeJrePathEnabled = true
            includeProvidedScope = true
            shortenCommandLine = ShortenCommandLine.JAR_MANIFEST
        }
        val editor = configuration.getConfigurationEditor()
        val screen = editor.component
        // Each editor part appears exactly once in the tree; the message names the class that
        // failed.
        listOf(EditorTextFieldWithBrowseButton::class, CommonJavaParametersPanel::class, ModuleDescriptionsComboBox::class,
            JBCheckBox::class, JrePathEditor::class, ShortenCommandLineModeCombo::class
        ).forEach { field -> assertEquals(1, screen.find<Any>().count { field.isInstance(it) }, "$field") }
        editor.resetFrom(configuration)
        val mainClass = screen.find<EditorTextFieldWithBrowseButton>().single()
        // The field shows the dotted qualified name even though the configuration stores the $
        // form.
        assertEquals("a.Outer.Inner", mainClass.text)

        val copy = newConfiguration(sample)
        // Applies into a fresh configuration, so every value checked below must come from the
        // editor.
        editor.applyTo(copy)
        with(copy) {
            assertEquals(listOf("a.Outer\$Inner", "-port=8080", "/opt/jdk-17", true, true, ShortenCommandLine.JAR_MANIFEST),
                listOf(runClass, getProgramParameters(), alternativeJrePath, isAlternativeJrePathEnabled, includeProvidedScope, shortenCommandLine))
            assertSame(sample.module, configurationModule.module)
        }

        // With the alternative JRE disabled, reset selects the empty default entry. applyTo then
        // stores a null path and false.
        configuration.isAlternativeJrePathEnabled = false
        editor.resetFrom(configuration)
        // A name that resolves to no class is stored exactly as typed.
        mainClass.text = "a.Outer.Missing"
        editor.applyTo(copy)
        assertEquals(listOf("a.Outer.Missing", null, false), listOf(copy.mainClassName, copy.alternativeJrePath, copy.isAlternativeJrePathEnabled))
    }

    @Test
    fun `only Ktor modules are offered and typing the main class of another Ktor module selects it`() {
        val sample = SampleProject()
        // Sharing the library classes makes other a Ktor module; plain gets none.
        val other = Module("other", sample.project).apply { libraryClasses += sample.module.libraryClasses }
        val plain = Module("plain", sample.project)
        // a.Main exists in both Ktor modules, b.Main only in other, and c.Main only in the module
        // without Ktor.
        classIn(sample.module, "a", "Main")
        classIn(other, "b", "Main")
        classIn(other, "a", "Main")
        classIn(plain, "c", "Main")
        val screen = newConfiguration(sample).getConfigurationEditor().component
        val modules = screen.find<ModuleDescriptionsComboBox>().single()
        val mainClass = screen.find<EditorTextFieldWithBrowseButton>().single()
        // Only the two Ktor modules are offered, in module order.
        assertEquals(listOf(sample.module, other), (0 until modules.itemCount).map { modules.getItemAt(it) })
        // The combo is not editable, so selecting an unlisted module is ignored and the previous
        // selection stays.
        modules.selectedModule = plain
        assertSame(sample.module, modules.selectedModule)

        mainClass.text = "b.Main"
        // b.Main exists only in other, so typing it switches the combo to that module.
        assertSame(other, modules.selectedModule)
        // A class of a module without Ktor leaves the selection; one that the selected module holds keeps it.
        mainClass.text = "c.Main"
        assertSame(other, modules.selectedModule)
        mainClass.text = "a.Main"
        assertSame(other, modules.selectedModule)
    }
}
