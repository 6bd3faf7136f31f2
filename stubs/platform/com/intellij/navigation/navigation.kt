// Stand-in for the IDE platform API (com.intellij.navigation).
package com.intellij.navigation

import javax.swing.Icon

interface ItemPresentation {
    val presentableText: String?
    val locationString: String?
    fun getIcon(unused: Boolean): Icon?
}
