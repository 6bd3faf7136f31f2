package io.ktor.initializr.intellij.features

import com.intellij.ide.plugins.newui.PluginSearchTextField
import io.ktor.initializr.intellij.KtorStarterBundle
import javax.swing.JLabel
import javax.swing.border.EmptyBorder

/**
 * Shows how many features are added, lined up with the text of the search field above it.
 */
class AddedFeaturesComponent(private var count: Int, searchField: PluginSearchTextField) : JLabel() {
    init {
        // The left inset of the field plus the left inset of its editor, so the label starts where
        // the typed text does.
        border = EmptyBorder(4, searchField.insets.left + searchField.textEditor.insets.left, 4, 0)
        update()
    }

    fun addFeature() {
        count++
        update()
    }

    fun removeFeature() {
        count--
        update()
    }

    private fun update() {
        // The count is passed as the message's first parameter.
        text = KtorStarterBundle.message("ktor.features.added", count)
    }
}
