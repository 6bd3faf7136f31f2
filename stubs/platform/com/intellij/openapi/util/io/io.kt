// Stand-in for the IDE platform API (com.intellij.openapi.util.io): path text utilities.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
    private val home: String get() = System.getProperty("user.home")

    @JvmStatic
    fun toSystemDependentName(path: String): String = path.replace('/', File.separatorChar).replace('\\', File.separatorChar)

    /** `~` in place of the user's home at the start of [path]. */
    @JvmStatic
    @JvmOverloads
    fun getLocationRelativeToUserHome(path: String, unixOnly: Boolean = true): String =
        if (path == home || path.startsWith(home + File.separator)) "~" + path.substring(home.length) else path

    /** The user's home in place of a leading `~`. */
    @JvmStatic
    fun expandUserHome(path: String): String =
        if (path == "~" || path.startsWith("~/") || path.startsWith("~" + File.separator)) home + path.substring(1) else path

    @JvmStatic
    fun join(vararg parts: String): String = parts.joinToString(File.separator)

    /** [path] with `/` separators, without `.` and `..` segments and repeated or trailing separators. */
    @JvmStatic
    fun toCanonicalPath(path: String): String {
        val segments = ArrayDeque<String>()
        for (segment in path.replace('\\', '/').split('/')) {
            when (segment) {
                "", "." -> {}
                ".." -> if (segments.isNotEmpty() && segments.last() != "..") segments.removeLast() else segments += segment
                else -> segments += segment
            }
        }
        return (if (path.startsWith("/") || path.startsWith("\\")) "/" else "") + segments.joinToString("/")
    }
}
