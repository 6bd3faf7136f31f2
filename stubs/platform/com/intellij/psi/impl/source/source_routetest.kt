// Stand-in for the IDE platform API (com.intellij.psi.impl.source): formatting is not deferred, since it does nothing.
package com.intellij.psi.impl.source

import com.intellij.openapi.project.Project

class PostprocessReformattingAspect {
    fun <T> postponeFormattingInside(computable: () -> T): T = computable()

    companion object {
        private val instance = PostprocessReformattingAspect()

        @JvmStatic
        fun getInstance(project: Project): PostprocessReformattingAspect = instance
    }
}
