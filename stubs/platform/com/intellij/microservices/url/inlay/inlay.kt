// Stand-in for the IDE platform API (com.intellij.microservices.url.inlay): the URL inlay of an
// element carries its URL context and offers the registered inlay actions available for it.
package com.intellij.microservices.url.inlay

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.microservices.url.references.UrlPathContext
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.semantic.SemElement
import com.intellij.semantic.SemKey
import java.awt.event.MouseEvent
import javax.swing.Icon

interface UrlPathInlayAction {
    fun getIcon(): Icon
    fun getName(): String
    fun isAvailable(file: PsiFile, urlPathContext: UrlPathContext): Boolean
    fun actionPerformed(file: PsiFile, editor: Editor, urlPathContext: UrlPathContext, mouseEvent: MouseEvent)
}

class UrlPathInlayHintsProviderSemElement(val element: PsiElement, val urlPathContext: UrlPathContext) : SemElement {
    /** The actions registered in plugin.xml that are available here. */
    val actions: List<UrlPathInlayAction>
        get() = PluginManagerCore.extensionsOf<UrlPathInlayAction>("microservices.urlPathInlayAction")
            .filter { it.isAvailable(element.containingFile!!, urlPathContext) }

    companion object {
        @JvmField
        val INLAY_HINT_SEM_KEY = SemKey<UrlPathInlayHintsProviderSemElement>("url.inlay")
    }
}
