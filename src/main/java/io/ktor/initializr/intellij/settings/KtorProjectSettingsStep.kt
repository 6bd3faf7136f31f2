/*
 * Builds the settings step of the Ktor new-project wizard. It fetches a settings template off the
 * UI thread, then builds the form on the Swing thread; until then getComponent shows only a
 * loading spinner. Form fields are bound to graph properties whose defaults come from the
 * template, and name, location and artifact are linked so that editing one recomputes the others.
 * validate checks the fields and, if the user agrees, clears a non-empty target directory, and
 * updateDataModel copies the chosen values into the module builder and the wizard context.
 */
package io.ktor.initializr.intellij.settings

import com.intellij.ide.starters.shared.ValidationFunctions.CHECK_LOCATION_FOR_ERROR
import com.intellij.ide.starters.shared.ValidationFunctions.CHECK_LOCATION_FOR_WARNING
import com.intellij.ide.starters.shared.ValidationFunctions.CHECK_NOT_EMPTY
import com.intellij.ide.starters.shared.ValidationFunctions.CHECK_NO_RESERVED_WORDS
import com.intellij.ide.starters.shared.ValidationFunctions.CHECK_NO_WHITESPACES
import com.intellij.ide.starters.shared.withVisualPadding
import com.intellij.ide.util.projectWizard.ModuleWizardStep
import com.intellij.ide.util.projectWizard.ProjectWizardUtil
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.observable.properties.GraphPropertyImpl.Companion.graphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.io.FileUtil
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.ui.layout.panel
import com.intellij.util.SystemProperties

import io.ktor.ide.utils.ComponentWithFieldValidation
import io.ktor.initializr.api.KtorGeneratorWebAPI
import io.ktor.initializr.api.json.KtorConfiguration
import io.ktor.initializr.api.json.KtorEngine
import io.ktor.initializr.api.json.KtorVersion
import io.ktor.initializr.api.json.ProjectSettings
import io.ktor.initializr.api.json.ProjectSettingsTemplate
import io.ktor.initializr.api.json.defaultOption
import io.ktor.initializr.intellij.KtorModuleBuilder
import io.ktor.initializr.intellij.KtorStarterBundle
import io.ktor.initializr.intellij.calculateGroupName
import io.ktor.initializr.intellij.calculateMavenName

import java.awt.BorderLayout
import java.io.File
import java.io.IOException
import java.nio.file.Paths

import javax.swing.DefaultComboBoxModel
import javax.swing.JComponent
import javax.swing.JTextField
import javax.swing.SwingUtilities

/**
 * Wizard step whose form exists only after updateStep has loaded the template, so its properties
 * must not be read before that.
 */
class KtorProjectSettingsStep(
    private val builder: KtorModuleBuilder,
    private val generatorAPI: KtorGeneratorWebAPI,
    private val wizardContext: WizardContext
) : ModuleWizardStep(), ComponentWithFieldValidation {
    /**
     * Set on a pooled thread in updateStep. Reading it earlier throws
     * UninitializedPropertyAccessException, and so do the property defaults that read it.
     */
    private lateinit var projectSettingsTemplate: ProjectSettingsTemplate

    /**
     * Cached on first read, so the value stays fixed after updateDataModel writes the project path
     * back into wizardContext.projectFileDirectory; it falls back to the user's home directory.
     */
    private val baseDir by lazy {
        wizardContext.projectFileDirectory ?: SystemProperties.getUserHome()
    }

    private val projectName by lazy {
        wizardContext.projectName
    }

    /**
     * Without a wizard-supplied name, this is a name built from the template default that
     * findNonExistingFileName picks so it does not clash with anything in baseDir.
     */
    private val initialProjectName by lazy {
        projectName ?: ProjectWizardUtil.findNonExistingFileName(
            baseDir,
            projectSettingsTemplate.name.default,
            ""
        )
    }
    private val propertyGraph = PropertyGraph()

    private val projectNameProperty = propertyGraph.graphProperty { initialProjectName }
    /**
     * Example: with no wizard name, a baseDir of /home/u/projects and the name ktor-sample, the
     * path is /home/u/projects/ktor-sample, shown as ~/projects/ktor-sample; with a wizard name,
     * baseDir is already the project directory and is used as-is.
     */
    private val locationProperty = propertyGraph.graphProperty {
        val projectPath = if (projectName == null) {
            baseDir + File.separator + initialProjectName
        } else {
            baseDir
        }
        FileUtil.getLocationRelativeToUserHome(FileUtil.toSystemDependentName(projectPath))
    }
    private val buildSystemProperty =
        propertyGraph.graphProperty { projectSettingsTemplate.buildSystem.defaultOption() }
    private val websiteProperty = propertyGraph.graphProperty { projectSettingsTemplate.companyWebsite.default }
    private val artifactProperty = propertyGraph.graphProperty { calculateArtifactName() }
    private val ktorVersionProperty = propertyGraph.graphProperty { projectSettingsTemplate.ktorVersion.defaultOption() }
    private val engineProperty = propertyGraph.graphProperty { projectSettingsTemplate.engine.defaultOption() }
    private val addSamplesProperty = propertyGraph.graphProperty { true }
    private val configurationProperty =
        propertyGraph.graphProperty { projectSettingsTemplate.configuration.defaultOption() }

    override val validatedTextComponents = mutableListOf<JTextField>()

    private val ktorVersionModel = DefaultComboBoxModel<KtorVersion>()
    private val serverEngineModel = DefaultComboBoxModel<KtorEngine>()
    private val configurationModel = DefaultComboBoxModel<KtorConfiguration>()

    /**
     * parentDisposable is a getter on wizardContext rather than a field, so it can be read here
     * although it is declared further down.
     */
    private val mainPanel = JBLoadingPanel(BorderLayout(), parentDisposable, 300)
    /**
     * Set once the wizard discards this step's UI, so that a late template response does not build
     * a form into it.
     */
    private var isDisposed = false

    override val parentDisposable: Disposable get() = wizardContext.disposable

    override fun disposeUIResources() {
        isDisposed = true
    }

    override fun getHelpId(): String {
        return "new_ktor_plugin"
    }

    private fun createAppSettingsPanel(projectSettingsTemplate: ProjectSettingsTemplate) {
        // Two-way link: editing the location sets the name to the last path segment, so
        // ~/projects/demo gives demo, and editing the name rebuilds the location.
        projectNameProperty.dependsOn(locationProperty) {
            File(locationProperty.get()).name
        }

        locationProperty.dependsOn(projectNameProperty) {
            // The cached baseDir, as updateDataModel moves the wizard directory to the project. With
            // a wizard-supplied name, baseDir is the project directory itself, so its parent is used.
            FileUtil.join(if (projectName == null) baseDir else File(baseDir).parent ?: baseDir, projectNameProperty.get())
        }

        // The artifact depends on both the name and the website, so a change to either one
        // recomputes it.
        artifactProperty.dependsOn(projectNameProperty) {
            calculateArtifactName()
        }
        artifactProperty.dependsOn(websiteProperty) {
            calculateArtifactName()
        }

        // Rows appear in the order written here, starting with the project name field, which gets
        // the focus.
        val panel = panel {
            row {}
                .largeGapAfter()
            createTextField(
                KtorStarterBundle.message("label.project.name"),
                projectNameProperty,
                isFocused = true
            ) {
                withSpecialValidation(
                    CHECK_NOT_EMPTY,
                    CHECK_NO_RESERVED_WORDS
                )
            }
            createLocationField(locationProperty, wizardContext) {
                withSpecialValidation(
                    listOf(CHECK_NOT_EMPTY, CHECK_LOCATION_FOR_ERROR),
                    CHECK_LOCATION_FOR_WARNING
                )
            }
            createSelector(
                KtorStarterBundle.message("label.build.system"),
                projectSettingsTemplate.buildSystem.options,
                buildSystemProperty
            ) { it.id }
            createTextField(
                KtorStarterBundle.message("label.company.website"),
                websiteProperty,
                comment = KtorStarterBundle.message("hint.website.is.used.for")
            ) {
                withSpecialValidation(
                    CHECK_NOT_EMPTY,
                    CHECK_NO_WHITESPACES,
                    CHECK_WEBSITE_FORMAT,
                    CHECK_NO_RESERVED_WORDS
                )
            }
            createTextField(
                KtorStarterBundle.message("label.artifact"),
                artifactProperty,
                false,
                false
            )
            createCombobox(
                KtorStarterBundle.message("label.ktor.version"),
                ktorVersionModel,
                projectSettingsTemplate.ktorVersion.options,
                ktorVersionProperty,
                createComboboxOptionRenderer(projectSettingsTemplate.ktorVersion.defaultId) { it.id }
            )
            createCombobox(
                KtorStarterBundle.message("label.server.engine"),
                serverEngineModel,
                projectSettingsTemplate.engine.options,
                engineProperty,
                createComboboxOptionRenderer(projectSettingsTemplate.engine.defaultId) { it.id },
                KtorStarterBundle.message("hint.ktor.engine.is")
            )
            createCombobox(
                KtorStarterBundle.message("label.configuration.in"),
                configurationModel,
                projectSettingsTemplate.configuration.options,
                configurationProperty,
                createComboboxOptionRenderer(projectSettingsTemplate.configuration.defaultId) { it.id }
            )
            createCheckbox(
                KtorStarterBundle.message("ktor.message.add.default.routes.text"),
                addSamplesProperty,
                comment = KtorStarterBundle.message("ktor.message.add.default.routes.comment")
            )
        }
        mainPanel.add(panel.withVisualPadding(), BorderLayout.NORTH)
    }

    /**
     * Joins the group name derived from the website and the Maven name derived from the project
     * name, with a dot between them.
     */
    private fun calculateArtifactName(): String {
        return calculateGroupName(websiteProperty.get()) + "." + calculateMavenName(projectNameProperty.get())
    }

    /**
     * Clears any earlier form and starts the spinner each time the step is shown;
     * createAppSettingsPanel adds the form later, and if loading fails the panel stays empty.
     */
    override fun getComponent(): JComponent {
        with(mainPanel) {
            contentPanel.removeAll()
            startLoading()
        }
        return mainPanel
    }

    /**
     * The engine, Ktor version and configuration properties must hold a selection here; the !!
     * operator throws on a null value.
     */
    override fun updateDataModel() {
        builder.projectSettings = ProjectSettings(
            name = projectNameProperty.get(),
            website = websiteProperty.get(),
            engine = engineProperty.get()!!.id,
            buildSystem = buildSystemProperty.get().id,
            ktorVersion = ktorVersionProperty.get()!!.id,
            kotlinVersion = "LAST_KOTLIN_VERSION"
        )
        // The location getter expands a leading ~ and normalizes the path, so the builder receives
        // an absolute File.
        builder.outputLocation = location
        builder.addSamples = addSamplesProperty.get()
        builder.setConfigurationOption(configurationProperty.get()!!.id)

        // Copies the final path and name into the shared wizard context so that later wizard code
        // sees the user's choices.
        wizardContext.projectFileDirectory = builder.outputLocation!!.path
        wizardContext.projectName = builder.projectSettings!!.name
    }

    /**
     * Field validation comes first, and the directory is checked only if every field passes.
     */
    override fun validate(): Boolean = if (!validateFields()) {
        false
    } else {
        val dir = location
        // Only an existing directory that has entries leads to a prompt; a missing path or an
        // empty directory passes at once.
        if (dir.isDirectory) {
            // File.list returns null on an I/O error, which requireNotNull turns into an
            // IllegalArgumentException.
            val list = requireNotNull(dir.list())
            if (list.isNotEmpty()) {
                // Messages.showYesNoDialog returns 0 for the Yes button, so only that answer leads
                // to the deletion below.
                if (Messages.showYesNoDialog(
                        mainPanel,
                        KtorStarterBundle.message("ktor.folder.not.empty", dir.path),
                        KtorStarterBundle.message("ktor.folder.not.empty.title"),
                        Messages.getWarningIcon()
                    ) == 0
                ) {
                    // Removes the whole directory tree, including the directory itself, before the
                    // step is accepted.
                    dir.deleteRecursively()
                    true
                } else {
                    false
                }
            } else {
                true
            }
        } else {
            true
        }
    }

    // Expands a leading "~" to the user's home directory
    private val location : File
        get() =
            Paths
                .get(locationProperty.get().replaceFirst("^~".toRegex(), Regex.escapeReplacement(System.getProperty("user.home"))))
                .normalize()
                .toFile()

    /**
     * The template request runs on a pooled thread, so the UI stays responsive while it waits;
     * every Swing change is posted back with invokeLater.
     */
    override fun updateStep() {
        ApplicationManager.getApplication().executeOnPooledThread {
            try {
                // Assigned before the panel is built, since the property defaults read it when the
                // form first binds to them.
                projectSettingsTemplate = generatorAPI.settingsTemplate
                SwingUtilities.invokeLater {
                    // Skips building the form if the wizard was closed while the request was
                    // running.
                    if (!isDisposed) {
                        createAppSettingsPanel(projectSettingsTemplate)
                    }
                }
            } catch (e: IOException) {
                SwingUtilities.invokeLater {
                    Messages.showErrorDialog(
                        KtorStarterBundle.message("message.failed.to.connect.start.ktor.io", e.message.toString()),
                        KtorStarterBundle.message("title.error")
                    )
                }
            } finally {
                // Runs on both success and failure, so the spinner always stops, and revalidate
                // lays out any form that was just added.
                SwingUtilities.invokeLater {
                    mainPanel.stopLoading()
                    mainPanel.revalidate()
                }
            }
        }
    }
}
