// Stand-in for the IDE platform API (com.intellij.codeInsight): the IDE's own bundle, plain text for the few keys used,
// and the editor opened on a file with its caret placed.
package com.intellij.codeInsight

import com.intellij.ideMessage
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.uast.UClass

object CodeInsightBundle {
    @JvmStatic
    fun message(key: String, vararg params: Any): String = ideMessage(key, params)
}

object CodeInsightUtil {
    /** Opens an editor on the file with the caret at the start of the element. */
    @JvmStatic
    fun positionCursor(project: Project, file: PsiFile, element: PsiElement): Editor =
        Editor(project, Document(file.virtualFile)).apply { caretModel.currentCaret.moveToOffset(element.textRange.startOffset) }

    /** Opens an editor on the file with the caret at the opening brace of the class body. */
    @JvmStatic
    fun positionCursorAtLBrace(project: Project, file: PsiFile, psiClass: UClass): Editor =
        positionCursor(project, file, psiClass.javaPsi).apply {
            // Takes the first '{' after the class start; the platform takes the class's own left
            // brace.
            caretModel.currentCaret.moveToOffset(file.text.indexOf('{', psiClass.javaPsi.textRange.startOffset))
        }
}
