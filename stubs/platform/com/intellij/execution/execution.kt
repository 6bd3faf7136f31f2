// Stand-in for the IDE platform API (com.intellij.execution): the IDE's own bundle, plain text for the few keys used.
package com.intellij.execution

import com.intellij.ideMessage

object ExecutionBundle {
    @JvmStatic
    fun message(key: String, vararg params: Any): String = ideMessage(key, params)
}
