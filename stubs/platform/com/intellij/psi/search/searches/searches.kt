// Stand-in for the IDE platform API (com.intellij.psi.search.searches): references are found by
// walking the files of the scope for elements that resolve to the target.
package com.intellij.psi.search.searches

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.search.SearchScope
import com.intellij.util.Query
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.USimpleNameReferenceExpression

object ReferencesSearch {
    /**
     * Only call and simple-name UAST elements that resolve to the target count here; the platform
     * also finds references given by reference contributors.
     */
    @JvmStatic
    fun search(target: PsiElement, scope: SearchScope): Query<PsiReference> =
        Query(PsiManager.getInstance(target.project).allFiles().filter { scope.contains(it.virtualFile) }.flatMap { file ->
            generateSequence(listOf<PsiElement>(file)) { level -> level.flatMap { it.children.asList() }.takeIf { it.isNotEmpty() } }
                .flatten()
                .filter { psi ->
                    when (val u = psi.uElement) {
                        is UCallExpression -> u.resolve() === target
                        is USimpleNameReferenceExpression -> u.resolve() === target
                        else -> false
                    }
                }
                .map { psi ->
                    object : PsiReference {
                        override val element: PsiElement get() = psi
                        override fun resolve(): PsiElement = target
                    }
                }.toList()
        })
}
