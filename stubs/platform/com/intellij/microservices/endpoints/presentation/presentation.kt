// Stand-in for the IDE platform API (com.intellij.microservices.endpoints.presentation).
package com.intellij.microservices.endpoints.presentation

import com.intellij.navigation.ItemPresentation
import javax.swing.Icon

/** An endpoint shown as its methods and path, located in a file. */
class HttpMethodPresentation(val path: String, val methods: List<String>, override val locationString: String?, icon: Icon?) :
    ItemPresentation {
    override val presentableText: String get() = methods.joinToString(" ") + " " + path
}
