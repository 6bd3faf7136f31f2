// Stand-in for the IDE platform API (com.intellij.openapi.editor.event).
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor

/**
 * Only the document is carried here, unlike the platform event, which also gives the offset and
 * the old and new text.
 */
class DocumentEvent(val document: Document)

interface DocumentListener {
    fun documentChanged(event: DocumentEvent)
}

class EditorFactoryEvent(val editor: Editor)

interface EditorFactoryListener {
    fun editorCreated(event: EditorFactoryEvent)
}
