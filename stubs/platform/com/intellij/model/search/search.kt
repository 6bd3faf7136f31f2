// Stand-in for the IDE platform API (com.intellij.model.search): word searches walk the text of the
// project's files and give the deepest element at each occurrence.
package com.intellij.model.search

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.cache.CacheManager
import com.intellij.psi.search.SearchScope
import com.intellij.util.Query

enum class SearchContext { IN_CODE }

/** An occurrence of the word: the deepest element at it and the word's offset in that element. */
class LeafOccurrence(val scope: PsiElement, val start: PsiElement, val offsetInStart: Int)

class TextOccurrence(val element: PsiElement, val offsetInElement: Int)

fun interface LeafOccurrenceMapper<T> {
    fun mapOccurrence(occurrence: LeafOccurrence): Collection<T>
}

class SearchWordQueryBuilder(private val project: Project, private val word: String) {
    private var scope: SearchScope? = null

    /**
     * Contexts are ignored here, so comments and strings match too; the platform's IN_CODE keeps
     * only code.
     */
    fun inContexts(vararg contexts: SearchContext) = this

    fun inScope(scope: SearchScope) = apply { this.scope = scope }

    private fun occurrences(): List<LeafOccurrence> =
        PsiManager.getInstance(project).allFiles().filter { scope?.contains(it.virtualFile) ?: true }.flatMap { file ->
            CacheManager.wordOffsets(file.text, word).mapNotNull { offset ->
                file.findElementAt(offset)?.let { LeafOccurrence(file, it, offset - it.textRange.startOffset) }
            }.toList()
        }

    fun <T> buildQuery(mapper: LeafOccurrenceMapper<T>): Query<T> = Query(occurrences().flatMap { mapper.mapOccurrence(it) })

    fun buildOccurrenceQuery(): Query<TextOccurrence> = Query(occurrences().map { TextOccurrence(it.start, it.offsetInStart) })
}

class SearchService {
    fun searchWord(project: Project, word: String) = SearchWordQueryBuilder(project, word)

    companion object {
        private val instance = SearchService()

        @JvmStatic
        fun getInstance() = instance
    }
}
