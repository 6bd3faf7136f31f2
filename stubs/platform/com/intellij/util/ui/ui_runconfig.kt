// Stand-in for the IDE platform API (com.intellij.util.ui): lining up labeled panels.
package com.intellij.util.ui

import com.intellij.ui.PanelWithAnchor

object UIUtil {
    /** Gives every panel the widest of their anchors, so that their labels take one width. */
    @JvmStatic
    fun mergeComponentsWithAnchor(vararg panels: PanelWithAnchor) {
        val widest = panels.mapNotNull { it.anchor }.maxByOrNull { it.preferredSize.width }
        panels.forEach { it.anchor = widest }
    }
}
