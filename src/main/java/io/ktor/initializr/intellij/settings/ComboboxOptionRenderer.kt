/*
 * Builds a combo box renderer that delegates to one shared DefaultListCellRenderer, shows each
 * option through text, and bolds only the option whose id is defaultId.
 */
package io.ktor.initializr.intellij.settings

import io.ktor.initializr.api.json.KtorSettingOption
import java.awt.Component
import java.awt.Font
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.ListCellRenderer

/**
 * Shows each option by text; the option with defaultId is shown in bold.
 */
fun <T : KtorSettingOption> createComboboxOptionRenderer(defaultId: String, text: (T) -> String): ListCellRenderer<T> =
    object : ListCellRenderer<T> {
        private val renderer = DefaultListCellRenderer()

        override fun getListCellRendererComponent(
            list: JList<out T>,
            value: T?,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean
        ): Component = renderer.getListCellRendererComponent(
            list,
            value?.let(text),
            index,
            isSelected,
            cellHasFocus
        ).apply {
            // The font is set on every call, so a reused component that was bold for the default
            // option goes back to plain for the next one. A null value gets null text and the
            // plain font.
            font = font.deriveFont(if (value?.id == defaultId) Font.BOLD else Font.PLAIN)
        }
    }
