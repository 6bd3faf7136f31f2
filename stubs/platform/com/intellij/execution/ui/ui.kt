// Stand-in for the IDE platform API (com.intellij.execution.ui): the parts of a Java run
// configuration's editor: class browser, program parameters, module selector, JRE and the
// shortening of the command line.
package com.intellij.execution.ui

import com.intellij.application.options.ModuleDescriptionsComboBox
import com.intellij.execution.CommonJavaRunConfigurationParameters
import com.intellij.execution.ShortenCommandLine
import com.intellij.execution.configurations.JavaRunConfigurationModule
import com.intellij.execution.configurations.ModuleBasedConfiguration
import com.intellij.execution.configurations.projectClasses
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.LabeledComponent
import com.intellij.psi.JavaCodeFragment.VisibilityChecker.Visibility
import com.intellij.psi.PsiClass
import com.intellij.ui.EditorTextFieldWithBrowseButton
import com.intellij.ui.PanelWithAnchor
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField

/** The browse button of a class field: offers the classes of the scope that the field accepts. */
open class ClassBrowser(private val project: Project, private val title: String, private val module: () -> Module?) {
    /**
     * Offers the names in a JOptionPane list; the platform opens its class chooser dialog.
     */
    fun setField(field: EditorTextFieldWithBrowseButton) {
        field.addActionListener {
            val names = projectClasses(project, module())
                .filter { field.visibilityChecker.isDeclarationVisible(it, null) == Visibility.VISIBLE }
                .mapNotNull { it.qualifiedName }.toList().toTypedArray()
            val chosen = JOptionPane.showInputDialog(field, title, title, JOptionPane.PLAIN_MESSAGE, null, names, field.text)
            if (chosen != null) field.text = chosen as String
        }
    }

    /** Searches the module selected in the configuration's module combo. */
    class AppClassBrowser(project: Project, moduleSelector: ConfigurationModuleSelector) :
        ClassBrowser(project, "Choose Main Class", { moduleSelector.module })
}

/** The program parameters of a Java configuration. */
class CommonJavaParametersPanel : JPanel(BorderLayout()), PanelWithAnchor {
    /**
     * Only the program arguments; the platform panel also edits VM options, the working directory
     * and environment variables.
     */
    val programParametersComponent = LabeledComponent.create(JTextField(), "Program arguments:", "West")

    init {
        add(programParametersComponent)
    }

    override var anchor: JComponent?
        get() = programParametersComponent.anchor
        set(value) {
            programParametersComponent.anchor = value
        }

    /** Path macros of the module would be offered here; the stand-in has none, so nothing changes. */
    fun setModuleContext(module: Module?) {}

    fun reset(s: CommonJavaRunConfigurationParameters) {
        programParametersComponent.component.text = s.getProgramParameters().orEmpty()
    }

    fun applyTo(s: CommonJavaRunConfigurationParameters) {
        s.setProgramParameters(programParametersComponent.component.text)
    }
}

/** Fills the combo with the project's modules that it accepts and reads and writes a configuration's module. */
open class ConfigurationModuleSelector(private val project: Project, private val comboBox: ModuleDescriptionsComboBox) {
    init {
        comboBox.setModules(ModuleManager.getInstance(project).modules.filter { isModuleAccepted(it) })
    }

    open fun isModuleAccepted(module: Module): Boolean = true

    val module: Module? get() = comboBox.selectedModule

    /** Looks in the selected module, or in the whole project without one. */
    fun findClass(className: String): PsiClass? =
        JavaRunConfigurationModule(project, false).also { it.module = module }.findClass(className)

    fun reset(configuration: ModuleBasedConfiguration<*>) {
        comboBox.selectedModule = configuration.configurationModule.module
    }

    fun applyTo(configuration: ModuleBasedConfiguration<*>) {
        configuration.configurationModule.module = module
    }
}

/** Names the JRE used when no other is chosen: the SDK of a module, or the project's. */
class DefaultJreSelector(private val module: () -> Module?) {
    val descriptionString: String get() = module()?.let { "SDK of module '${it.name}'" } ?: "project SDK"

    companion object {
        /** The module of the class in the field, else the one selected in the combo. */
        @JvmStatic
        fun fromSourceRootsDependencies(moduleComboBox: ModuleDescriptionsComboBox, classField: EditorTextFieldWithBrowseButton) =
            DefaultJreSelector {
                classField.project?.let { JavaRunConfigurationModule(it, false).findClass(classField.text) }
                    ?.let { ModuleUtilCore.findModuleForPsiElement(it) } ?: moduleComboBox.selectedModule
            }
    }
}

/** The JRE: a path or name typed or chosen in the combo; the empty first entry is the default JRE. */
class JrePathEditor : JPanel(BorderLayout()), PanelWithAnchor {
    /**
     * Holds only the default entry; the platform also lists the known JDKs.
     */
    private val comboComponent = LabeledComponent.create(JComboBox(arrayOf("")).apply { isEditable = true }, "JRE:", "West")
    var defaultJreSelector: DefaultJreSelector? = null

    init {
        add(comboComponent)
        comboComponent.component.renderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focused: Boolean): Component =
                super.getListCellRendererComponent(list, if (value == "") "Default (${defaultJreSelector?.descriptionString})" else value, index, selected, focused)
        }
    }

    override var anchor: JComponent?
        get() = comboComponent.anchor
        set(value) {
            comboComponent.anchor = value
        }

    val jrePathOrName: String? get() = (comboComponent.component.selectedItem as String?)?.takeIf { it.isNotEmpty() }
    val isAlternativeJreSelected: Boolean get() = jrePathOrName != null

    fun setPathOrName(pathOrName: String?, useAlternativeJre: Boolean) {
        comboComponent.component.selectedItem = pathOrName?.takeIf { useAlternativeJre } ?: ""
    }
}

/** The modes of shortening the command line; the project, JRE and module would choose the default, which the stand-in leaves unset. */
open class ShortenCommandLineModeCombo(project: Project, jrePathEditor: JrePathEditor, moduleComboBox: ModuleDescriptionsComboBox) :
    JComboBox<ShortenCommandLine>(ShortenCommandLine.values()) {
    open fun productionOnly(): Boolean = false

    override fun getSelectedItem(): ShortenCommandLine? = super.getSelectedItem() as ShortenCommandLine?
}
