// Stand-in for the IDE platform API (com.intellij.ui): only what the plug-in, the example and the
// tests call.
package com.intellij.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** Icons are checked to ship on the class path but not drawn: each is a blank 16x16 icon. */
class IconManager {
    fun loadRasterizedIcon(path: String, classLoader: ClassLoader, cacheKey: Long, flags: Int): Icon {
        requireNotNull(classLoader.getResource(path)) { "icon $path is missing" }
        return object : Icon {
            override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
            override fun getIconWidth() = 16
            override fun getIconHeight() = 16
            override fun toString() = path
        }
    }

    companion object {
        private val instance = IconManager()

        @JvmStatic
        fun getInstance(): IconManager = instance
    }
}
