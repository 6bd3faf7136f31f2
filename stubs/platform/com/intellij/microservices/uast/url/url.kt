// Stand-in for the IDE platform API (com.intellij.microservices.uast.url).
package com.intellij.microservices.uast.url

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.microservices.url.UrlResolverFactory
import com.intellij.microservices.url.UrlTargetInfo
import com.intellij.microservices.url.inlay.UrlPathInlayHintsProviderSemElement
import com.intellij.microservices.url.references.UrlPathContext
import com.intellij.microservices.url.references.UrlPksParser
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UExpression

object UastUrlAttributeUtils {
    /** The stand-in's code has no deprecations. */
    @JvmStatic
    fun isUastDeclarationDeprecated(element: PsiElement?): Boolean = false

    @JvmStatic
    fun getUastDeclaringLocation(element: PsiElement?): String = element?.containingFile?.name ?: ""
}

/**
 * Builds the URL context of a string from the root context that the factory gives for it and the
 * string's own path, and the references of that URL.
 */
class UrlPathReferenceInjector<S : UElement>(private val schemes: List<String>) {
    private var rootContextFactory: (S) -> UrlPathContext = { UrlPathContext.supportingSchemes(schemes) }

    fun withDefaultRootContextProviderFactory(factory: (S) -> UrlPathContext) = apply { rootContextFactory = factory }

    fun buildFullUrlPathContext(element: S): UrlPathContext {
        val text = (element as? UExpression)?.evaluate() as? String ?: ""
        return rootContextFactory(element).subContext(UrlPksParser(true).parseUrlPath(text).urlPath)
    }

    fun buildReferences(element: S) = ReferencesBuilder(buildFullUrlPathContext(element))

    class ReferencesBuilder(private val context: UrlPathContext) {
        fun forPsiElement(element: PsiElement): Array<PsiReference> = arrayOf(UrlPathReference(element, context))
    }
}

/** A URL in code; it resolves through the resolvers of the registered URL resolver factories. */
class UrlPathReference(override val element: PsiElement, val context: UrlPathContext) : PsiReference {
    fun multiResolve(): List<UrlTargetInfo> =
        PluginManagerCore.extensionsOf<UrlResolverFactory>("microservices.urlResolverFactory")
            .mapNotNull { it.forProject(element.project) }
            .flatMap { resolver ->
                context.resolveRequests.flatMap { request ->
                    resolver.resolve(request).filter { request.method == null || request.method in it.methods }
                }
            }.distinctBy { it.resolveToPsiElement() to it.methods }

    override fun resolve(): PsiElement? = multiResolve().firstOrNull()?.resolveToPsiElement()
}

fun uastUrlPathReferenceInjectorForScheme(schemes: List<String>) = UrlPathReferenceInjector<UExpression>(schemes)

/** The inlay of a URL string: its element and its full URL context. */
fun urlInlayHintProvider(injector: UrlPathReferenceInjector<UExpression>): (UExpression) -> Collection<UrlPathInlayHintsProviderSemElement> =
    { expression -> listOfNotNull(expression.sourcePsi?.let { UrlPathInlayHintsProviderSemElement(it, injector.buildFullUrlPathContext(expression)) }) }
