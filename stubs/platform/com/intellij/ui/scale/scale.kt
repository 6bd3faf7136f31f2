// Stand-in for the IDE platform API (com.intellij.ui.scale): the stand-in's UI scale is 1.
package com.intellij.ui.scale

object JBUIScale {
    /**
     * Gives i unchanged here, while the IDE multiplies it by the UI scale.
     */
    @JvmStatic
    fun scale(i: Int): Int = i
}
