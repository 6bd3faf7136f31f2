// Stand-in for the IDE platform API (com.intellij.java): the IDE's own bundle, plain text for the few keys used.
package com.intellij.java

import com.intellij.ideMessage

object JavaBundle {
    @JvmStatic
    fun message(key: String, vararg params: Any): String = ideMessage(key, params)
}
