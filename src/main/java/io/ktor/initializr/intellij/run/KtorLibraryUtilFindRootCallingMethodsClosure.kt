package io.ktor.initializr.intellij.run

import com.intellij.psi.PsiElement
import org.jetbrains.uast.UElement
import org.jetbrains.uast.toUElement

/**
 * A reference to a method, as the UAST element from which its caller is looked up.
 */
internal object KtorLibraryUtilFindRootCallingMethodsClosure : (PsiElement) -> UElement? {
    override fun invoke(reference: PsiElement): UElement? = reference.toUElement()
}
