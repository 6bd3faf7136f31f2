// Stand-in for the IDE platform API (com.intellij.microservices.utils.pathVariables): the {name}
// parts of a route string are path variables; each is declared by the string that holds it.
package com.intellij.microservices.utils.pathVariables

import com.intellij.microservices.url.FrameworkUrlPathSpecification
import com.intellij.microservices.url.parameters.DefaultPathVariableUsagesProvider
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.UastReferenceProvider
import org.jetbrains.uast.UElement

/** The {name} part of a route string; its parent is the string. */
class PathVariable(val name: String, host: PsiElement, range: TextRange) : PsiElement(host.project) {
    init {
        parent = host
        textRange = range
    }

    override fun toString() = "{$name} of ${parent!!.text}"
}

class PathVariableReference(override val element: PsiElement, private val target: PathVariable?) : PsiReference {
    override fun resolve(): PsiElement? = target
}

class PathVariableReferenceProvider(
    val urlPathSpecification: FrameworkUrlPathSpecification,
    val usagesProvider: DefaultPathVariableUsagesProvider
) : UastReferenceProvider() {
    /** Each {name} of the string declares a variable: its reference resolves to the variable. */
    override fun getReferencesByElement(element: UElement, context: Any?): Array<PsiReference> =
        element.sourcePsi?.let { host -> declarations(host).map { PathVariableReference(host, it) }.toTypedArray() } ?: emptyArray()

    companion object {
        private val declared = java.util.WeakHashMap<PsiElement, List<PathVariable>>()

        /** The variables that the string declares, the same objects each time. */
        @JvmStatic
        fun declarations(host: PsiElement): List<PathVariable> = synchronized(declared) {
            declared.getOrPut(host) {
                Regex("\\{([^}]*)}").findAll(host.text).map {
                    PathVariable(it.groupValues[1], host, TextRange(host.textRange.startOffset + it.range.first, host.textRange.startOffset + it.range.last + 1))
                }.toList()
            }
        }
    }
}
