// Stand-in for the IDE platform API (com.intellij.openapi.ui): the part that the new project wizard calls.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import java.awt.event.ActionListener
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextField

/** A text field with a browse button beside it. */
class TextFieldWithBrowseButton : JPanel(BorderLayout()) {
    val textField = JTextField()
    private val button = JButton("...")

    init {
        add(textField, BorderLayout.CENTER)
        add(button, BorderLayout.EAST)
    }

    var text: String
        get() = textField.text
        set(value) {
            textField.text = value
        }

    fun addActionListener(listener: ActionListener) = button.addActionListener(listener)
}
