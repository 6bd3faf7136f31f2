// Stand-in for the IDE platform API (com.intellij.openapi.util): build numbers, the OS, and XML
// loading through the real JDOM.
package com.intellij.openapi.util

import org.jdom.Element
import org.jdom.input.SAXBuilder
import java.io.InputStream

class BuildNumber(private val text: String) {
    fun asString(): String = text
}

object SystemInfo {
    @JvmField
    val OS_NAME: String = System.getProperty("os.name")

    @JvmField
    val OS_VERSION: String = System.getProperty("os.version")
}

object JDOMUtil {
    @JvmStatic
    fun load(stream: InputStream): Element = stream.use { SAXBuilder().build(it).rootElement }
}
