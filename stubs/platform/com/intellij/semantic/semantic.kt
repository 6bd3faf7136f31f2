// Stand-in for the IDE platform API (com.intellij.semantic): the registrar keeps each provider with
// its key and pattern, and answers for an element with the providers whose pattern accepts it.
package com.intellij.semantic

import com.intellij.openapi.project.Project
import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiElement

interface SemElement

class SemKey<T : SemElement>(val name: String)

class SemRegistrar {
    private class Registration(val key: SemKey<*>, val pattern: ElementPattern<*>, val provider: (Any) -> Collection<SemElement>)

    private val registrations = mutableListOf<Registration>()

    @Suppress("UNCHECKED_CAST")
    fun <T : SemElement, E> registerSemElementProvider(key: SemKey<T>, pattern: ElementPattern<out E>, provider: (E) -> Collection<T>) {
        registrations += Registration(key, pattern, provider as (Any) -> Collection<SemElement>)
    }

    /** The elements that the providers registered under the key give for the element's UAST form. */
    @Suppress("UNCHECKED_CAST")
    fun <T : SemElement> getSemElements(key: SemKey<T>, element: PsiElement): List<T> {
        val uElement = element.uElement ?: return emptyList()
        return registrations.filter { it.key == key && it.pattern.accepts(uElement) }.flatMap { it.provider(uElement) as Collection<T> }
    }
}

abstract class SemContributor {
    abstract fun registerSemProviders(registrar: SemRegistrar, project: Project)
}
