// Stand-in for the IDE platform API (com.intellij.codeInsight): the IDE's own bundle, plain text for the few keys used.
package com.intellij.codeInsight

import com.intellij.ideMessage

object CodeInsightBundle {
    @JvmStatic
    fun message(key: String, vararg params: Any): String = ideMessage(key, params)
}
