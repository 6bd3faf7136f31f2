// Stand-in for the IDE platform API (com.intellij.ide.plugins.newui): the plug-in manager's search
// field, used by the features step.
package com.intellij.ide.plugins.newui

import com.intellij.ui.components.JBTextField
import com.intellij.util.BooleanFunction
import com.intellij.util.ui.StatusText
import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.JPanel
import javax.swing.KeyStroke

/** The search field's editor; it shows its empty text while its "StatusVisibleFunction" says so, by default while it is empty. */
class SearchTextEditor : JBTextField() {
    val emptyText = StatusText()

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        @Suppress("UNCHECKED_CAST")
        val visible = getClientProperty("StatusVisibleFunction") as BooleanFunction<Any>?
        if (visible?.`fun`(this) ?: text.isEmpty()) {
            var x = insets.left
            val y = (height - g.fontMetrics.height) / 2 + g.fontMetrics.ascent
            for ((fragment, attributes) in emptyText.fragments) {
                g.color = attributes.fgColor ?: foreground
                g.drawString(fragment, x, y)
                x += g.fontMetrics.stringWidth(fragment)
            }
        }
    }
}

/** A text editor with a history of queries; Escape clears it and Ctrl+Space asks for completion. */
open class PluginSearchTextField : JPanel(BorderLayout()) {
    val textEditor = SearchTextEditor()
    val history = mutableListOf<String>()

    val text: String get() = textEditor.text

    init {
        add(textEditor)
        bind("ESCAPE") {
            if (text.isNotEmpty()) {
                setTextIgnoreEvents("")
                onFieldCleared()
            }
        }
        bind("ctrl SPACE") { showCompletionPopup() }
    }

    private fun bind(keyStroke: String, action: () -> Unit) {
        textEditor.inputMap.put(KeyStroke.getKeyStroke(keyStroke), keyStroke)
        textEditor.actionMap.put(keyStroke, object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) = action()
        })
    }

    open fun onFieldCleared() {}

    open fun showCompletionPopup() {}

    /** True while setTextIgnoreEvents sets the text, so that document listeners can ignore the change. */
    var isSkipDocumentEvents = false
        private set

    fun setTextIgnoreEvents(text: String?) {
        isSkipDocumentEvents = true
        textEditor.text = text
        isSkipDocumentEvents = false
    }

    fun addCurrentTextToHistory() {
        val query = text.trim()
        if (query.isEmpty()) return
        history.remove(query)
        history.add(0, query)
    }

    override fun requestFocus() = textEditor.requestFocus()
}
