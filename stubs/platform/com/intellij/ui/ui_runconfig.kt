// Stand-in for the IDE platform API (com.intellij.ui): the class field with its browse button.
package com.intellij.ui

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaCodeFragment
import java.awt.BorderLayout
import java.awt.event.ActionListener
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent

/** A panel whose label can take the width of another component, its anchor. */
interface PanelWithAnchor {
    var anchor: JComponent?
}

/** A text field whose every change is told to the listeners of its document. */
class EditorTextField : JTextField() {
    private val editorDocument = Document()

    init {
        document.addDocumentListener(object : javax.swing.event.DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = changed()
            override fun removeUpdate(e: DocumentEvent) = changed()
            override fun changedUpdate(e: DocumentEvent) {}
        })
    }

    private fun changed() {
        editorDocument.text = text
    }

    fun addDocumentListener(listener: DocumentListener) = editorDocument.addDocumentListener(listener)
}

/** A class name field; the checker says which classes it offers, the browse button runs the listeners. */
class EditorTextFieldWithBrowseButton(val project: Project?, isClassAccepted: Boolean, val visibilityChecker: JavaCodeFragment.VisibilityChecker) :
    JPanel(BorderLayout()) {
    val childComponent = EditorTextField()
    private val button = JButton("...")

    init {
        add(childComponent)
        add(button, BorderLayout.EAST)
    }

    var text: String
        get() = childComponent.text
        set(value) {
            childComponent.text = value
        }

    fun addActionListener(listener: ActionListener) = button.addActionListener(listener)
}
