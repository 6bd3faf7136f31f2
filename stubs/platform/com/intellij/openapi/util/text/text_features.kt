// Stand-in for the IDE platform API (com.intellij.openapi.util.text): the string check of the
// features step.
package com.intellij.openapi.util.text

object StringUtil {
    @JvmStatic
    fun isEmptyOrSpaces(s: String?): Boolean = s.isNullOrBlank()
}
