// Stand-in for the IDE platform API (com.intellij.psi.codeStyle): formatting does nothing.
package com.intellij.psi.codeStyle

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class CodeStyleManager {
    /**
     * Does nothing here, where the platform reformats the range.
     */
    fun reformatRange(file: PsiFile, startOffset: Int, endOffset: Int) {}

    companion object {
        private val instance = CodeStyleManager()

        @JvmStatic
        fun getInstance(project: Project): CodeStyleManager = instance
    }
}
