// Stand-in for the IDE platform API (com.intellij.psi.impl.source).
package com.intellij.psi.impl.source

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType

/** A class type written in code, whose reference resolves to the class (which may be built later). */
class PsiClassReferenceType(qualifiedName: String, private val resolveClass: () -> PsiClass?) : PsiClassType(qualifiedName) {
    val reference = Reference()

    inner class Reference {
        fun resolve(): PsiClass? = resolveClass()
    }
}

class PostprocessReformattingAspect {
    /**
     * Only runs the computation; nothing is postponed, unlike the platform.
     */
    fun <T> postponeFormattingInside(computable: () -> T): T = computable()

    companion object {
        private val instance = PostprocessReformattingAspect()

        @JvmStatic
        fun getInstance(project: Project): PostprocessReformattingAspect = instance
    }
}
