// Stand-in for the IDE platform API (com.intellij.microservices.url): URL paths, their targets and
// the resolvers that find them.
package com.intellij.microservices.url

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import javax.swing.Icon

val HTTP_SCHEMES = listOf("http", "https")

object UrlConstants {
    @JvmField
    val HTTP_SCHEMES = com.intellij.microservices.url.HTTP_SCHEMES
}

sealed class Authority {
    data class Exact(val text: String) : Authority()
}

class UrlQueryParameter(val name: String)

/** A path as segments: exact texts and {variables}; empty segments stand for doubled or edge slashes. */
data class UrlPath(val segments: List<PathSegment>) {
    sealed class PathSegment {
        data class Exact(val value: String) : PathSegment()
        data class Variable(val variableName: String) : PathSegment()

        fun isEmpty(): Boolean = this is Exact && value.isEmpty()
    }

    val presentation: String
        get() = segments.filterNot { it.isEmpty() }.joinToString("/", "/") { if (it is PathSegment.Exact) it.value else "{${(it as PathSegment.Variable).variableName}}" }

    /** Same number of non-empty segments, each exact one equal or matched by a variable. */
    fun isCompatibleWith(other: UrlPath): Boolean {
        val mine = segments.filterNot { it.isEmpty() }
        val theirs = other.segments.filterNot { it.isEmpty() }
        return mine.size == theirs.size && mine.zip(theirs).all { (a, b) ->
            a is PathSegment.Variable || b is PathSegment.Variable || a == b
        }
    }

    companion object {
        @JvmField
        val EMPTY = UrlPath(emptyList())

        @JvmStatic
        fun combinations(path: UrlPath): List<UrlPath> = listOf(path)
    }
}

class UrlResolveRequest(val schemeHint: String?, val authorityHint: String?, val path: UrlPath, val method: String? = null)

interface UrlTargetInfo {
    val schemes: List<String>
    val authorities: List<Authority>
    val path: UrlPath
    val icon: Icon
    val methods: Set<String>
    fun resolveToPsiElement(): PsiElement?
    val documentationPsiElement: PsiElement?
    val isDeprecated: Boolean
    val source: String
    val queryParameters: Iterable<UrlQueryParameter>
}

interface UrlResolver {
    fun resolve(request: UrlResolveRequest): Iterable<UrlTargetInfo>
    fun getVariants(): Iterable<UrlTargetInfo>
}

abstract class HttpUrlResolver : UrlResolver

interface UrlResolverFactory {
    fun forProject(project: Project): UrlResolver?
}

/** Tells the URL context of a declaration of the framework. */
abstract class FrameworkUrlPathSpecification {
    abstract fun getUrlPathContext(declaration: PsiElement): com.intellij.microservices.url.references.UrlPathContext
}
