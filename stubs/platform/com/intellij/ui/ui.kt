// Stand-in for the IDE platform API (com.intellij.ui): only what the plug-in, the example and the
// tests call.
package com.intellij.ui

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaCodeFragment
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.event.ActionListener
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** Icons are checked to ship on the class path but not drawn: each is a blank 16x16 icon. */
class IconManager {
    /**
     * Here cacheKey and flags are ignored and nothing is drawn, while the IDE loads and paints the
     * image.
     */
    fun loadRasterizedIcon(path: String, classLoader: ClassLoader, cacheKey: Long, flags: Int): Icon {
        requireNotNull(classLoader.getResource(path)) { "icon $path is missing" }
        return object : Icon {
            override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
            override fun getIconWidth() = 16
            override fun getIconHeight() = 16
            override fun toString() = path
        }
    }

    companion object {
        private val instance = IconManager()

        @JvmStatic
        fun getInstance(): IconManager = instance
    }
}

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

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
    companion object {
        const val STYLE_PLAIN = 0
    }
}

class RecentsManager {
    /**
     * Entries live only in memory and are never trimmed here, while the IDE's manager keeps them
     * across restarts.
     */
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

    fun addDocumentListener(listener: com.intellij.openapi.editor.event.DocumentListener) = editorDocument.addDocumentListener(listener)
}

/** A class name field; the checker says which classes it offers, the browse button runs the listeners. */
class EditorTextFieldWithBrowseButton(val project: Project?, isClassAccepted: Boolean, val visibilityChecker: JavaCodeFragment.VisibilityChecker) :
    JPanel(BorderLayout()) {
    /**
     * Here isClassAccepted is ignored and the field offers no completion, while the IDE's field
     * completes class names.
     */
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

open class AnimatedIcon {
    companion object {
        /** Client property of a list whose renderers may show animated icons. */
        const val ANIMATION_IN_RENDERER_ALLOWED = "AnimatedIcon.animationInRendererAllowed"
    }
}
