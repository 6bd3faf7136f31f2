// Stand-in for the IDE platform API (com.intellij.util): the part that the new project wizard calls.
package com.intellij.util

object SystemProperties {
    @JvmStatic
    fun getUserHome(): String = System.getProperty("user.home")
}
