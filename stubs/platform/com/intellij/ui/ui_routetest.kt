// Stand-in for the IDE platform API (com.intellij.ui): the recent entries of a field, and an editable
// combo box of references with a browse button.
package com.intellij.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JPanel

class RecentsManager {
    private val entries = HashMap<String, MutableList<String>>()

    /** The entries under the key, most recent first. */
    fun getRecentEntries(key: String): List<String> = entries[key].orEmpty()

    fun registerRecentEntry(key: String, recentEntry: String) {
        entries.getOrPut(key) { mutableListOf() }.apply { remove(recentEntry); add(0, recentEntry) }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): RecentsManager = project.service(RecentsManager::class.java) { RecentsManager() }
    }
}

/** The combo box offers the text and the recent entries under the key; subclasses give the button its action. */
open class ReferenceEditorComboWithBrowseButton(text: String, project: Project, recentsKey: String) : JPanel(BorderLayout()) {
    val childComponent = JComboBox((listOf(text) + RecentsManager.getInstance(project).getRecentEntries(recentsKey) - "").distinct().toTypedArray())
    val button = JButton("...")

    var text: String
        get() = childComponent.editor.item as String
        set(value) = childComponent.editor.setItem(value)

    init {
        childComponent.isEditable = true
        this.text = text
        add(childComponent, BorderLayout.CENTER)
        add(button, BorderLayout.EAST)
    }
}
