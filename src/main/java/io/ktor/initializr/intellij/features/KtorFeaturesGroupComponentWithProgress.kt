/*
 * Adds a centered loading label to the feature list when it is built and removes it once
 * stopLoading runs.
 */
package io.ktor.initializr.intellij.features

import io.ktor.initializr.api.json.KtorFeatureSearchResult
import io.ktor.initializr.intellij.KtorStarterBundle
import javax.swing.JLabel
import javax.swing.SwingConstants

/**
 * A features list that shows a loading message until stopLoading is called.
 */
class KtorFeaturesGroupComponentWithProgress(
    layout: KtorFeatureListLayout,
    eventHandler: KtorFeatureEventHandler,
    componentFactory: (KtorFeatureSearchResult) -> ListKtorFeatureComponent
) : KtorFeaturesGroupComponent(layout, eventHandler, componentFactory) {
    private var loadingLabel: JLabel? =
        JLabel(KtorStarterBundle.message("ktor.features.loading"), SwingConstants.CENTER)

    init {
        add(loadingLabel)
    }

    fun stopLoading() {
        loadingLabel?.let { remove(it) }
        // Nulled after removal, so later calls only lay out and repaint again.
        loadingLabel = null
        // Revalidating and repainting make the removal show at once in place of the label.
        revalidate()
        repaint()
    }
}
