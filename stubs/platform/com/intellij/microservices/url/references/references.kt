// Stand-in for the IDE platform API (com.intellij.microservices.url.references).
package com.intellij.microservices.url.references

import com.intellij.microservices.url.UrlPath
import com.intellij.microservices.url.UrlResolveRequest

class ParsedPksUrl(val scheme: String?, val authority: String?, val urlPath: UrlPath)

/** Parses "/a/{b}" (and, when permitted, "http://host/a") into exact and variable segments. */
class UrlPksParser(private val permitAndExpandHttp: Boolean = false) {
    fun parseUrlPath(url: String): ParsedPksUrl {
        val match = Regex("^(https?)://([^/]*)").find(url)?.takeIf { permitAndExpandHttp }
        val path = match?.let { url.substring(it.range.last + 1) } ?: url
        return ParsedPksUrl(match?.groupValues?.get(1), match?.groupValues?.get(2), UrlPath(path.split('/').map { segment ->
            if (segment.startsWith("{") && segment.endsWith("}")) UrlPath.PathSegment.Variable(segment.substring(1, segment.length - 1))
            else UrlPath.PathSegment.Exact(segment)
        }))
    }
}

/**
 * Where a URL stands: its schemes, the paths before it (one per route chain), its methods and
 * whether it declares the URL rather than uses it.
 */
class UrlPathContext private constructor(
    val schemes: List<String>,
    val paths: List<UrlPath>,
    val methods: Set<String>,
    val isDeclaration: Boolean
) {
    fun subContexts(subPaths: Iterable<UrlPath>) =
        UrlPathContext(schemes, paths.flatMap { p -> subPaths.map { UrlPath(p.segments + it.segments) } }, methods, isDeclaration)

    fun subContext(subPath: UrlPath) = subContexts(listOf(subPath))

    fun withMethod(method: String) = UrlPathContext(schemes, paths, methods + method, isDeclaration)

    fun withDeclarationFlag(declaration: Boolean) = UrlPathContext(schemes, paths, methods, declaration)

    /** One request per path and method (a request without method when the context has none). */
    val resolveRequests: List<UrlResolveRequest>
        get() = paths.flatMap { path ->
            (methods.ifEmpty { setOf(null) }).map { UrlResolveRequest(schemes.firstOrNull(), null, path, it) }
        }

    companion object {
        @JvmStatic
        fun supportingSchemes(schemes: List<String>) = UrlPathContext(schemes, listOf(UrlPath.EMPTY), emptySet(), false)
    }
}
