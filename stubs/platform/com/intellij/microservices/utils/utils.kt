// Stand-in for the IDE platform API (com.intellij.microservices.utils).
package com.intellij.microservices.utils

import com.intellij.openapi.util.ValueKey
import com.intellij.psi.PsiElement

object EndpointsViewUtils {
    const val PSI_ELEMENT = "psi.Element"

    /** The matched value; otherwise, for the common element key, the endpoint's element. */
    @JvmStatic
    fun orCheckCommonEndpointKeys(matcher: ValueKey.Matcher, element: PsiElement?): Any? =
        if (matcher.matched) matcher.value else element.takeIf { matcher.name == PSI_ELEMENT }
}
