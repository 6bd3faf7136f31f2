package io.ktor.ide

import com.intellij.microservices.url.UrlPath
import com.intellij.psi.PsiElement
import org.jetbrains.uast.UExpression

/**
 * One route found in code: its full path, HTTP method and the call that declares it.
 */
data class KtorUrlMapping(val urlPath: UrlPath, val navigationTarget: PsiElement?, val method: String) {
    /**
     * The path expressions are made into one UrlPath by parsePath.
     */
    constructor(path: List<UExpression>, navigationTarget: PsiElement?, method: String) :
        this(parsePath(path), navigationTarget, method)

    /**
     * Documentation points at the same element as navigation and is null when there is none.
     */
    val documentationPsiElement: PsiElement?
        get() = navigationTarget
}
