package io.ktor.initializr.intellij.features

import com.intellij.ide.util.projectWizard.ModuleWizardStep
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.Messages
import com.intellij.ui.components.JBLoadingPanel
import io.ktor.initializr.api.KtorGeneratorWebAPI
import io.ktor.initializr.intellij.KtorModuleBuilder
import io.ktor.initializr.intellij.KtorStarterBundle
import java.awt.BorderLayout
import java.io.IOException
import javax.swing.JComponent
import javax.swing.SwingUtilities

/**
 * The wizard's features step: it loads the features of the Ktor version chosen in the settings
 * step and shows them in a KtorFeaturesStepPanel, whose rows keep the builder's featureIds.
 */
class KtorFeaturesStep(
    private val builder: KtorModuleBuilder,
    private val generatorAPI: KtorGeneratorWebAPI,
    wizardContext: WizardContext
) : ModuleWizardStep() {
    private val mainPanel = JBLoadingPanel(BorderLayout(), wizardContext.disposable, 300)
    private var stepPanel: KtorFeaturesStepPanel? = null
    private var ktorVersion: String? = null

    override fun getComponent(): JComponent = mainPanel

    /**
     * Loads the features again only when the Ktor version changed since the last load.
     */
    override fun updateStep() {
        // The settings step must have set projectSettings before this step is shown.
        val version = builder.projectSettings!!.ktorVersion
        if (version == ktorVersion) return
        // Recorded before loading, so calling updateStep again with the same version while it
        // loads starts no second load.
        ktorVersion = version
        mainPanel.startLoading()
        // Fetching may block on the network, so it runs off the event thread, and every UI change
        // is queued back to that thread.
        ApplicationManager.getApplication().executeOnPooledThread {
            try {
                val features = generatorAPI.getFeatures(version)
                SwingUtilities.invokeLater {
                    // The panel of the earlier version is disposed before it is replaced.
                    stepPanel?.dispose()
                    mainPanel.contentPanel.removeAll()
                    // The features of another version start unselected.
                    builder.featureIds = emptyList()
                    // A new factory, so models from the earlier version's features are not reused.
                    stepPanel = KtorFeaturesStepPanel(builder, generatorAPI, KtorFeatureModel.Factory(), features)
                    mainPanel.add(stepPanel!!.createPanel())
                }
            } catch (e: IOException) {
                // Forgotten on failure, so returning to this step tries the load again.
                ktorVersion = null
                SwingUtilities.invokeLater {
                    Messages.showErrorDialog(
                        KtorStarterBundle.message("message.failed.to.connect.start.ktor.io", e.message.toString()),
                        KtorStarterBundle.message("title.error")
                    )
                }
            } finally {
                // This runs on success and on failure, so the loading indicator always stops.
                SwingUtilities.invokeLater {
                    mainPanel.stopLoading()
                    mainPanel.revalidate()
                }
            }
        }
    }

    // The rows of the step panel write the chosen features into the builder as they change.
    override fun updateDataModel() {}

    override fun disposeUIResources() {
        stepPanel?.dispose()
    }
}
