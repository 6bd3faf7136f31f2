// Stand-in for the IDE platform API (com.intellij.openapi.util.text).
package com.intellij.openapi.util.text

object StringUtil {
    @JvmStatic
    fun isEmptyOrSpaces(s: String?): Boolean = s.isNullOrBlank()

    /** The part after the last dot. */
    @JvmStatic
    fun getShortName(fqName: String): String = fqName.substringAfterLast('.')

    /**
     * The first char is always lowered here, unlike the platform, which leaves a name with two
     * leading capitals, such as URL, unchanged.
     */
    @JvmStatic
    fun decapitalize(s: String): String = s.replaceFirstChar { it.lowercaseChar() }

    @JvmStatic
    fun trimStart(s: String, prefix: String): String = s.removePrefix(prefix)

    @JvmStatic
    fun replace(text: String, oldS: String, newS: String): String = text.replace(oldS, newS)
}

object Strings {
    @JvmStatic
    fun capitalize(s: String): String = s.replaceFirstChar { it.uppercaseChar() }
}
