/*
 * Builds the details panel for one feature model at a time, replacing its whole content on each
 * show, and fills in the documentation later from a pooled thread. showKtorFeature either shows a
 * row's model or a centered gray message. The model property records what is on screen, and the
 * background result is applied on the Swing thread only while that same model is still shown, so a
 * slow load for an earlier feature cannot overwrite a later one.
 */
package io.ktor.initializr.intellij.features

import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.components.labels.LinkLabel
import com.intellij.ui.components.labels.LinkListener
import io.ktor.initializr.intellij.KtorStarterBundle
import java.awt.BorderLayout
import java.awt.Desktop
import java.awt.FlowLayout
import java.awt.Font
import java.io.IOException
import java.net.URI
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder

/**
 * The details of the feature selected in the list: name, vendor with its link, version,
 * description, the documentation from the service, and the required features as links that search
 * for them.
 */
class KtorFeatureDetailsPageComponent(
    model: KtorFeatureModel,
    private val searchListener: LinkListener<Any>
) : JPanel(BorderLayout()) {
    /**
     * The feature shown, null while the page shows no feature.
     */
    var model: KtorFeatureModel? = null
        /**
         * Only show and showKtorFeature change it; the documentation callback compares against it
         * by identity.
         */
        private set

    init {
        border = EmptyBorder(12, 12, 12, 12)
        show(model)
    }

    /**
     * Shows the feature of component; without one, says whether several features or none are
     * selected.
     */
    fun showKtorFeature(component: ListKtorFeatureComponent?, multiSelection: Boolean) {
        if (component != null) {
            show(component.model)
            return
        }
        // Clearing the model makes any documentation load still running for the previous feature
        // drop its result.
        model = null
        val text = if (multiSelection) KtorStarterBundle.message("ktor.feature.details.several.selected")
            else KtorStarterBundle.message("ktor.feature.details.none.selected")
        replaceContent(JLabel(text, SwingConstants.CENTER).apply { foreground = ListKtorFeatureComponent.GRAY_COLOR })
    }

    private fun show(model: KtorFeatureModel) {
        this.model = model
        val feature = model.feature
        val content = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
        content.add(JLabel(feature.name).apply { font = font.deriveFont(Font.BOLD, font.size2D + 4) })
        // The vendor link carries vendorUrl as its data, which the listener casts back to String
        // and opens.
        content.add(LinkLabel<Any>(feature.vendor, null, { _, url -> browse(url as String) }, feature.vendorUrl))
        content.add(JLabel(KtorStarterBundle.message("ktor.feature.details.version", feature.version)))
        content.add(textArea(feature.shortDescription))
        val required = model.requiredFeatures
        if (required.isNotEmpty()) {
            content.add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
                add(JLabel(KtorStarterBundle.message("ktor.feature.details.requires")))
                // Each link hands the required feature's name to searchListener, so clicking it
                // searches for that feature.
                required.forEach { add(LinkLabel<Any>(it.name, null, searchListener, it.name)) }
            })
        }
        // Shown until the background load below replaces its text.
        val documentation = textArea(KtorStarterBundle.message("ktor.feature.details.loading.documentation"))
        content.add(documentation)
        // BoxLayout places children by their alignmentX, so giving every child the same left
        // alignment keeps them flush with each other.
        content.components.forEach { (it as JComponent).alignmentX = LEFT_ALIGNMENT }
        replaceContent(content)
        // The first access to documentation calls the service, so it runs off the Swing thread.
        ApplicationManager.getApplication().executeOnPooledThread {
            val text = try {
                // Blank sections are dropped: an empty usage leaves description and options
                // separated by a single blank line.
                model.documentation.run { listOf(description, usage, options).filter { it.isNotBlank() }.joinToString("\n\n") }
            } catch (e: IOException) {
                KtorStarterBundle.message("ktor.feature.details.documentation.failed", e.message.toString())
            }
            SwingUtilities.invokeLater {
                // If another feature or a message was shown meanwhile, this result is stale and
                // ignored.
                if (this.model === model) documentation.text = text
            }
        }
    }

    /**
     * A read-only, transparent, word-wrapped text area that reads like a multi-line label.
     */
    private fun textArea(text: String) = JTextArea(text).apply {
        isEditable = false
        isOpaque = false
        lineWrap = true
        wrapStyleWord = true
        border = EmptyBorder(8, 0, 0, 0)
    }

    private fun replaceContent(content: JComponent) {
        removeAll()
        // In NORTH the content keeps its preferred height at the top instead of stretching over
        // the whole panel.
        add(content, BorderLayout.NORTH)
        revalidate()
        repaint()
    }

    private fun browse(url: String) {
        // Where the desktop cannot open a browser, the vendor link does nothing.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
        }
    }
}
