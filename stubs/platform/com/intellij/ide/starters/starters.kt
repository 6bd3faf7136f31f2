// Stand-in for the IDE platform API (com.intellij.ide.starters): the IDE's own bundle, plain text for the few keys used.
package com.intellij.ide.starters

import com.intellij.ideMessage

object JavaStartersBundle {
    @JvmStatic
    fun message(key: String, vararg params: Any): String = ideMessage(key, params)
}
