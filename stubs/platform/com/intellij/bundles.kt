// Stand-in for the IDE platform API (com.intellij): the base of message bundles, and the IDE's own
// CommonBundle, which gives the error title.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

/** A message bundle read from the properties file `<path>.properties` on the class path. */
open class DynamicBundle(private val path: String) {
    private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(path) }

    fun getMessage(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}

/** The IDE's own bundles: plain text from the key itself, parameters appended. */
fun ideMessage(key: String, params: Array<out Any>): String =
    (listOf(key.replace('.', ' ')) + params.map { it.toString() }).joinToString(" ")

object CommonBundle {
    @JvmStatic
    fun getErrorTitle(): String = "Error"
}
