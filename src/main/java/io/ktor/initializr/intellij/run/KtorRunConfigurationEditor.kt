/*
 * Builds the settings form for a Ktor run configuration and copies values between it and a
 * KtorRunConfiguration. The form holds a main-class field with completion and a browse button,
 * program parameters, a module combo limited by hasKtorLibrary, a provided-scope checkbox, a JRE
 * picker and a command-line shortening combo. The constructor first wires the widgets together in
 * initComponents, then lays them out once into mainPanel. resetEditorFrom fills the widgets from a
 * configuration and applyEditorTo writes them back. Typing a class name can switch the module
 * combo to the module that declares the class.
 */
package io.ktor.initializr.intellij.run

import com.intellij.application.options.ModuleDescriptionsComboBox
import com.intellij.execution.ExecutionBundle
import com.intellij.execution.JavaExecutionUtil
import com.intellij.execution.configurations.JavaRunConfigurationModule
import com.intellij.execution.ui.ClassBrowser
import com.intellij.execution.ui.CommonJavaParametersPanel
import com.intellij.execution.ui.ConfigurationModuleSelector
import com.intellij.execution.ui.DefaultJreSelector
import com.intellij.execution.ui.JrePathEditor
import com.intellij.execution.ui.ShortenCommandLineModeCombo
import com.intellij.execution.util.JavaParametersUtil
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.LabeledComponent
import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.psi.JavaCodeFragment.VisibilityChecker.Visibility
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiMethodUtil
import com.intellij.ui.EditorTextFieldWithBrowseButton
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.layout.LCFlags
import com.intellij.ui.layout.panel
import com.intellij.util.ui.UIUtil
import io.ktor.initializr.intellij.KtorStarterBundle
import javax.swing.JComponent
import javax.swing.JPanel

class KtorRunConfigurationEditor(private val project: Project) : SettingsEditor<KtorRunConfiguration>() {
    private val mainClassComponent = LabeledComponent<EditorTextFieldWithBrowseButton>()
    private val commonProgramParameters = CommonJavaParametersPanel()
    private val moduleComponent: LabeledComponent<ModuleDescriptionsComboBox> = LabeledComponent.create(
        ModuleDescriptionsComboBox(),
        ExecutionBundle.message("application.configuration.use.classpath.and.jdk.of.module.label"), "West"
    )
    /**
     * Wraps the combo inside moduleComponent, so moduleSelector.module always reflects the combo's
     * current choice; the class browser, parameters panel, shortening combo and document listener
     * all read the module through it.
     */
    private val moduleSelector = object : ConfigurationModuleSelector(project, moduleComponent.component) {
        // Only modules that depend on Ktor can be selected
        override fun isModuleAccepted(module: Module): Boolean {
            return hasKtorLibrary(module)
        }
    }
    private val includeProvidedCheckboxComponent: LabeledComponent<JBCheckBox> = LabeledComponent.create(
        JBCheckBox(ExecutionBundle.message("application.configuration.include.provided.scope")),
        "", "West"
    )
    private val jrePathEditor = JrePathEditor()
    private val shortenCommandLineModeComboComponent = LabeledComponent<ShortenCommandLineModeCombo>()

    @Suppress("LocalVariableName")
    private val mainPanel: JComponent

    init {
        // Must run before the layout below, because mainClassComponent and
        // shortenCommandLineModeComboComponent are created empty and only get their inner
        // components here.
        initComponents()

        val jrePanel = JPanel(VerticalFlowLayout(VerticalFlowLayout.TOP, 0, 5, true, false))
            .apply {
                add(moduleComponent)
                add(includeProvidedCheckboxComponent)
                add(jrePathEditor)
                add(shortenCommandLineModeComboComponent)
            }

        @Suppress("UnstableApiUsage")
        mainPanel = panel(LCFlags.fillX) {
            row {
                mainClassComponent(growX)
            }
            row {
                commonProgramParameters(growX)
            }
            row {
                jrePanel(growX)
            }
        }

        // Gives all six labeled widgets a shared anchor so their labels take the same width and
        // their fields line up in one column.
        UIUtil.mergeComponentsWithAnchor(
            mainClassComponent,
            commonProgramParameters,
            moduleComponent,
            includeProvidedCheckboxComponent,
            jrePathEditor,
            shortenCommandLineModeComboComponent
        )
    }

    @Suppress("MoveLambdaOutsideParentheses")
    private fun initComponents() {
        mainClassComponent.apply {
            // Only classes with a main method are offered in completion
            component = EditorTextFieldWithBrowseButton(project, true, { declaration, _ ->
                if (declaration is PsiClass && PsiMethodUtil.hasMainMethod(declaration)) {
                    Visibility.VISIBLE
                } else {
                    Visibility.NOT_VISIBLE
                }
            })
            text = KtorStarterBundle.message("ktor.run.configuration.main.class")
            setLabelLocation("West")
            // The browse dialog takes its module from moduleSelector, so the classes it offers
            // follow the selected module.
            ClassBrowser.AppClassBrowser(project, moduleSelector).setField(component)
            commonProgramParameters.apply {
                // Sets the starting module context; the listener below keeps it in step whenever
                // the combo selection changes.
                setModuleContext(moduleSelector.module)
            }
            moduleComponent.component.addActionListener {
                commonProgramParameters.setModuleContext(
                    moduleSelector.module
                )
            }
            // The default JRE is worked out from the selected module and the class in the field,
            // so it changes as either of them changes.
            jrePathEditor.defaultJreSelector = DefaultJreSelector.fromSourceRootsDependencies(
                moduleComponent.component, mainClassComponent.component
            )
        }

        shortenCommandLineModeComboComponent.apply {
            component = object : ShortenCommandLineModeCombo(project, jrePathEditor, moduleComponent.component) {
                override fun productionOnly(): Boolean {
                    // A null result, when the class or module cannot be resolved, is treated as
                    // false.
                    return JavaParametersUtil.isClassInProductionSources(
                        mainClassComponent.component.text,
                        moduleSelector.module
                    )
                        ?: false
                }
            }
            text = ExecutionBundle.message("application.configuration.shorten.command.line.label")
            setLabelLocation("West")
        }

        // Select the module of the entered main class when the current module doesn't contain it
        mainClassComponent.component.childComponent.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                // Class lookups need indexes, which are unavailable in dumb mode, so the edit is
                // ignored; the module stays unchanged until a later edit happens outside dumb
                // mode.
                if (DumbService.getInstance(project).isDumb)
                    return

                val mainClass = mainClassComponent.component.text
                // Keeps the current module whenever it already resolves the class, even if another
                // module also declares the same name.
                if (moduleSelector.module != null && moduleSelector.findClass(mainClass) != null) {
                    return
                }

                // This lookup is not tied to the selected module, so it can find the class in any
                // module of the project.
                val configurationModule = JavaRunConfigurationModule(project, false)
                val pc = configurationModule.findClass(mainClass)
                if (pc != null) {
                    val module = ModuleUtilCore.findModuleForPsiElement(pc)
                    // Switches only to an accepted module, so a class found in a module without
                    // Ktor leaves the combo unchanged.
                    if (module != null && moduleSelector.isModuleAccepted(module)) {
                        moduleComponent.component.selectedModule = module
                    }
                }
            }
        })
    }

    override fun resetEditorFrom(s: KtorRunConfiguration) {
        // Nested class names are stored with '$', so "app.Outer$Inner" is shown as
        // "app.Outer.Inner"; a null runClass shows an empty field.
        mainClassComponent.component.text = s.runClass?.replace('$', '.') ?: ""
        commonProgramParameters.reset(s)
        moduleSelector.reset(s)
        jrePathEditor.setPathOrName(s.alternativeJrePath, s.isAlternativeJrePathEnabled)
        includeProvidedCheckboxComponent.component.isSelected = s.includeProvidedScope
        shortenCommandLineModeComboComponent.component.selectedItem = s.shortenCommandLine
    }

    override fun applyEditorTo(s: KtorRunConfiguration) {
        val className = mainClassComponent.component.text
        val aClass = moduleSelector.findClass(className)
        // A class that resolves in the selected module is stored under its runtime name, turning
        // "app.Outer.Inner" back into "app.Outer$Inner"; an unresolved name is stored exactly as
        // typed.
        s.mainClassName = if (aClass != null) JavaExecutionUtil.getRuntimeQualifiedName(aClass) else className
        commonProgramParameters.applyTo(s)
        moduleSelector.applyTo(s)
        s.alternativeJrePath = jrePathEditor.jrePathOrName
        s.isAlternativeJrePathEnabled = jrePathEditor.isAlternativeJreSelected
        s.includeProvidedScope = includeProvidedCheckboxComponent.component.isSelected
        // Takes the combo's current selection exactly as chosen, null included.
        s.shortenCommandLine = shortenCommandLineModeComboComponent.component.selectedItem
    }

    override fun createEditor(): JComponent {
        // Returns the single panel built in init, so every call gets the same component instance.
        return mainPanel
    }
}
