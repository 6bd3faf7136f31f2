// Stand-in for the IDE platform API (com.intellij.ide): the IDE's own bundle, plain text for the few keys used.
package com.intellij.ide

import com.intellij.ideMessage

object IdeBundle {
    @JvmStatic
    fun message(key: String, vararg params: Any): String = ideMessage(key, params)
}
