// Stand-in for the IDE platform API (com.intellij.openapi.editor): a document is the text of a
// file; an editor shows one document with a caret.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** The text of a file (or a free text); every change is told to the listeners. */
class Document(val file: VirtualFile? = null) {
    private var freeText = ""
    private val listeners = mutableListOf<DocumentListener>()

    var text: String
        get() = file?.content ?: freeText
        set(value) {
            if (file != null) file.content = value else freeText = value
            listeners.forEach { it.documentChanged(DocumentEvent(this)) }
        }

    fun insertString(offset: Int, s: CharSequence) {
        text = text.substring(0, offset) + s + text.substring(offset)
    }

    fun deleteString(startOffset: Int, endOffset: Int) {
        text = text.substring(0, startOffset) + text.substring(endOffset)
    }

    fun addDocumentListener(listener: DocumentListener) {
        listeners += listener
    }
}

class Editor(val project: Project?, val document: Document) {
    val caretModel = CaretModel()
    val scrollingModel = ScrollingModel()
}

class Caret {
    var offset = 0
        private set
    var selectionStart = 0
        private set
    var selectionEnd = 0
        private set

    fun moveToOffset(offset: Int) {
        this.offset = offset
    }

    fun setSelection(start: Int, end: Int) {
        selectionStart = start
        selectionEnd = end
    }
}

class CaretModel {
    val currentCaret = Caret()
    val offset: Int get() = currentCaret.offset
}

enum class ScrollType { RELATIVE }

class ScrollingModel {
    /**
     * Does nothing in this stub; the platform scrolls the view to the caret.
     */
    fun scrollToCaret(scrollType: ScrollType) {}
}
