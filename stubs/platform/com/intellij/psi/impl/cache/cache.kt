// Stand-in for the IDE platform API (com.intellij.psi.impl.cache): the word index is a text search
// over the project's files.
package com.intellij.psi.impl.cache

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope

class CacheManager(private val project: Project) {
    /**
     * The occurrence mask is ignored and any whole-word match counts, where the platform filters
     * by the context of the word.
     */
    fun getFilesWithWord(word: String, occurenceMask: Short, scope: GlobalSearchScope, caseSensitively: Boolean): Array<PsiFile> =
        PsiManager.getInstance(project).allFiles()
            .filter { scope.contains(it.virtualFile) && wordOffsets(it.text, word, caseSensitively).any() }
            .toTypedArray()

    companion object {
        @JvmStatic
        fun getInstance(project: Project): CacheManager = CacheManager(project)

        /** The offsets where the word stands in the text with no identifier character around it. */
        fun wordOffsets(text: String, word: String, caseSensitively: Boolean = true): Sequence<Int> =
            generateSequence(text.indexOf(word, 0, !caseSensitively).takeIf { it >= 0 }) { previous ->
                text.indexOf(word, previous + 1, !caseSensitively).takeIf { it >= 0 }
            }.filter { offset ->
                text.getOrNull(offset - 1)?.isJavaIdentifierPart() != true &&
                    text.getOrNull(offset + word.length)?.isJavaIdentifierPart() != true
            }
    }
}
