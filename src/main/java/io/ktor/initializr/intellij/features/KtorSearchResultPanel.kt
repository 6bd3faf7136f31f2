package io.ktor.initializr.intellij.features

import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import io.ktor.initializr.intellij.KtorStarterBundle
import javax.swing.JComponent
import javax.swing.ScrollPaneConstants

/**
 * The search results: setQuery fills panel with one group of the features that handleQuery finds.
 */
abstract class KtorSearchResultPanel(
    val controller: KtorSearchUpDownPopupController?,
    val panel: KtorFeaturesGroupComponentWithProgress
) {
    /**
     * An empty string means that no search is held.
     */
    private var myQuery = ""

    val query: String get() = myQuery

    /**
     * True while the panel holds no search.
     */
    val isEmpty: Boolean get() = myQuery.isEmpty()

    /**
     * Adds the features found for query to result.
     */
    abstract fun handleQuery(query: String, result: KtorFeaturesGroup)

    fun setQuery(query: String) {
        myQuery = query
        // The panel is cleared even for an empty query, which leaves it without results.
        panel.clear()
        if (query.isNotEmpty()) {
            val result = KtorFeaturesGroup(KtorStarterBundle.message("ktor.features.search.results"), mutableListOf())
            // The result is filled before addGroup, so the group title counts the found features.
            handleQuery(query, result)
            panel.addGroup(result)
        }
        // The loading message is removed after the first query, whether it is empty or not.
        panel.stopLoading()
    }

    fun setEmpty() = setQuery("")

    fun createVScrollPane(): JComponent = JBScrollPane(
        panel,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
    ).apply { border = JBUI.Borders.empty() }
}
