package io.ktor.ide

import com.intellij.microservices.url.UrlPath
import com.intellij.microservices.url.references.ParsedPksUrl
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UExpression

internal object KtorUastSearchUtilsIsRoutingMethodCallClosure : (UCallExpression) -> Boolean {
    override fun invoke(call: UCallExpression): Boolean = isRoutingMethod(call)
}

/**
 * The strings that a path expression evaluates to; an expression with no constant value gives null.
 */
internal object KtorUastSearchUtilsParsePathClosure : (UExpression?) -> Iterable<String?> {
    override fun invoke(expression: UExpression?): Iterable<String?> = listOf(expression?.evaluate() as? String)
}

internal object KtorUastSearchUtilsParsePathClosure3 : (ParsedPksUrl) -> Iterable<UrlPath.PathSegment> {
    override fun invoke(parsed: ParsedPksUrl): Iterable<UrlPath.PathSegment> = parsed.urlPath.segments
}
