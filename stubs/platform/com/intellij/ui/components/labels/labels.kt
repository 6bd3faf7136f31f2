// Stand-in for the IDE platform API (com.intellij.ui.components.labels): a label that acts as a link.
package com.intellij.ui.components.labels

import java.awt.Color
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JLabel

fun interface LinkListener<T> {
    fun linkSelected(aSource: LinkLabel<T>?, aLinkData: T?)
}

/** Clicking the label hands its data to the listener. */
open class LinkLabel<T>(text: String, icon: Icon?, private val listener: LinkListener<T>?, private val data: T?) :
    JLabel(text, icon, LEADING) {
    init {
        foreground = Color(0x2470B3)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) = doClick()
        })
    }

    fun doClick() {
        listener?.linkSelected(this, data)
    }
}
