// Stand-in for the IDE platform API (com.intellij.ui): the features step's document listener,
// splitter and text attributes.
package com.intellij.ui

import java.awt.BorderLayout
import java.awt.Color
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** Every change of the document, whatever its kind, is one textChanged call. */
abstract class DocumentAdapter : DocumentListener {
    protected abstract fun textChanged(e: DocumentEvent)

    override fun insertUpdate(e: DocumentEvent) = textChanged(e)

    override fun removeUpdate(e: DocumentEvent) = textChanged(e)

    override fun changedUpdate(e: DocumentEvent) = textChanged(e)
}

/** Two components side by side with a one-pixel divider between them. */
open class OnePixelSplitter : JPanel(BorderLayout()) {
    private val splitPane = JSplitPane(JSplitPane.HORIZONTAL_SPLIT).apply {
        dividerSize = 1
        resizeWeight = 0.5
        border = null
    }

    init {
        add(splitPane)
    }

    var firstComponent: JComponent?
        get() = splitPane.leftComponent as JComponent?
        set(value) {
            splitPane.leftComponent = value
        }

    var secondComponent: JComponent?
        get() = splitPane.rightComponent as JComponent?
        set(value) {
            splitPane.rightComponent = value
        }
}

class SimpleTextAttributes(val style: Int, val fgColor: Color?)
