// Stand-in for the IDE platform API (com.intellij.util.ui): borders and the empty text of fields.
package com.intellij.util.ui

import com.intellij.ui.PanelWithAnchor
import com.intellij.ui.SimpleTextAttributes
import javax.swing.border.Border
import javax.swing.border.EmptyBorder
import javax.swing.border.MatteBorder

object JBUI {
    object Borders {
        @JvmStatic
        fun empty(): Border = EmptyBorder(0, 0, 0, 0)

        /**
         * Sizes are used unscaled here, while the IDE scales them to the UI scale.
         */
        @JvmStatic
        fun empty(topAndBottom: Int, leftAndRight: Int): Border =
            EmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight)

        @JvmStatic
        fun customLine(color: java.awt.Color): Border = MatteBorder(1, 1, 1, 1, color)
    }
}

/** The text that a component shows while it has no content of its own. */
class StatusText {
    val fragments = mutableListOf<Pair<String, SimpleTextAttributes>>()

    fun appendText(text: String, attributes: SimpleTextAttributes): StatusText = apply { fragments += text to attributes }
}

object UIUtil {
    /** Gives every panel the widest of their anchors, so that their labels take one width. */
    @JvmStatic
    fun mergeComponentsWithAnchor(vararg panels: PanelWithAnchor) {
        val widest = panels.mapNotNull { it.anchor }.maxByOrNull { it.preferredSize.width }
        panels.forEach { it.anchor = widest }
    }
}
