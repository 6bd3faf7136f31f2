package io.ktor.initializr.intellij

import com.intellij.ide.util.projectWizard.ModuleBuilder
import com.intellij.ide.util.projectWizard.ModuleWizardStep
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.openapi.project.Project
import io.ktor.initializr.api.KtorGeneratorWebAPI
import io.ktor.initializr.api.json.ProjectSettings
import io.ktor.initializr.intellij.features.KtorFeaturesStep
import io.ktor.initializr.intellij.settings.KtorProjectSettingsStep
import java.io.File
import java.util.zip.ZipInputStream

/**
 * The new Ktor project wizard: the settings step, then the features step; finishing has the
 * generator service make the project from what the steps chose and unpacks it into outputLocation.
 */
class KtorModuleBuilder : ModuleBuilder() {
    private val generatorAPI = KtorGeneratorWebAPI()

    var projectSettings: ProjectSettings? = null
    var outputLocation: File? = null
    var addSamples: Boolean = true
    var featureIds: List<String> = emptyList()
    /**
     * Must be set through setConfigurationOption before createProject runs, because reading a
     * lateinit property before it is set throws.
     */
    private lateinit var configurationOption: String

    fun setConfigurationOption(id: String) {
        configurationOption = id
    }

    override fun createWizardSteps(wizardContext: WizardContext): Array<ModuleWizardStep> = arrayOf(
        KtorProjectSettingsStep(this, generatorAPI, wizardContext),
        KtorFeaturesStep(this, generatorAPI, wizardContext)
    )

    override fun createProject(name: String, path: String): Project? {
        // projectSettings and outputLocation must already be set by the wizard steps; if either is
        // null, the !! throws here.
        val archive = generatorAPI.generateProject(projectSettings!!, featureIds, configurationOption, addSamples)
        ZipInputStream(archive.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.filter { !it.isDirectory }.forEach { entry ->
                val file = File(outputLocation!!, entry.name)
                // Directory entries are skipped, so the folders a file needs are made here, before
                // writing it.
                file.parentFile.mkdirs()
                // copyTo stops at the end of the current entry, so each file gets only its own
                // bytes.
                file.outputStream().use { zip.copyTo(it) }
            }
        }
        // The archive is unpacked before the base class creates the project from the folder.
        return super.createProject(name, path)
    }
}

/**
 * The website's parts in reverse order: example.org gives org.example.
 */
fun calculateGroupName(website: String): String = website.split('.').reversed().joinToString(".")

/**
 * The project name as a Maven artifact name: lower case, each run of other characters a dash.
 */
fun calculateMavenName(projectName: String): String =
    projectName.lowercase().replace(Regex("[^a-z0-9_.]+"), "-").trim('-')
