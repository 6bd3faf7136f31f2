/*
 * Presents one KtorUrlMapping as a UrlTargetInfo, taking path, method, navigation and
 * documentation elements from the mapping and the authorities from the caller. Deprecation and
 * source location are worked out from the navigation target.
 */
package io.ktor.ide

import com.intellij.microservices.uast.url.UastUrlAttributeUtils
import com.intellij.microservices.url.Authority
import com.intellij.microservices.url.UrlConstants
import com.intellij.microservices.url.UrlPath
import com.intellij.microservices.url.UrlQueryParameter
import com.intellij.microservices.url.UrlTargetInfo
import com.intellij.psi.PsiElement
import icons.KtorStarterIcons
import javax.swing.Icon

class KtorUrlTargetInfo(
    val urlMapping: KtorUrlMapping,
    override val authorities: List<Authority>
) : UrlTargetInfo {

    /**
     * Every Ktor target is offered under the framework's standard HTTP scheme list.
     */
    override val schemes: List<String> = UrlConstants.HTTP_SCHEMES

    override val path: UrlPath = urlMapping.urlPath

    override val icon: Icon = KtorStarterIcons.Ktor

    /**
     * Each mapping holds one method, so each target has exactly one.
     */
    override val methods: Set<String> = setOf(urlMapping.method)

    override fun resolveToPsiElement(): PsiElement? = urlMapping.navigationTarget

    override val documentationPsiElement: PsiElement?
        get() = urlMapping.documentationPsiElement

    /**
     * Recomputed on every read from the current navigation target, so edits to the route's code
     * show up.
     */
    override val isDeprecated: Boolean
        get() = UastUrlAttributeUtils.isUastDeclarationDeprecated(resolveToPsiElement())

    override val source: String
        get() = UastUrlAttributeUtils.getUastDeclaringLocation(resolveToPsiElement())

    /**
     * Query parameters of routes are not reported.
     */
    override val queryParameters: Iterable<UrlQueryParameter>
        get() = emptyList()
}
