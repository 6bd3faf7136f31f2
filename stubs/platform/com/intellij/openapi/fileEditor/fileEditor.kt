// Stand-in for the IDE platform API (com.intellij.openapi.fileEditor): a document knows its file.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile

class FileDocumentManager {
    fun getFile(document: Document): VirtualFile? = document.file

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance(): FileDocumentManager = instance
    }
}
