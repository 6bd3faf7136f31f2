// Stand-in for the IDE platform API (com.intellij.psi): the code fragment of a class field.
package com.intellij.psi

interface JavaCodeFragment {
    /** Says which declarations the fragment offers. */
    fun interface VisibilityChecker {
        fun isDeclarationVisible(declaration: PsiElement, place: PsiElement?): Visibility

        enum class Visibility { VISIBLE, NOT_VISIBLE }
    }
}
