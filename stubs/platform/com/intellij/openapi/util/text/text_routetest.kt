// Stand-in for the IDE platform API (com.intellij.openapi.util.text): capitalizing a name.
package com.intellij.openapi.util.text

object Strings {
    @JvmStatic
    fun capitalize(s: String): String = s.replaceFirstChar { it.uppercaseChar() }
}
