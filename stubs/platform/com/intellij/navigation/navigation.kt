// Stand-in for the IDE platform API (com.intellij.navigation).
package com.intellij.navigation

interface ItemPresentation {
    val presentableText: String?
    val locationString: String?
}
