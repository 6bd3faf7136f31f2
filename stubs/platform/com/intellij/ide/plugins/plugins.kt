// Stand-in for the IDE platform API (com.intellij.ide.plugins): reads the plug-in's
// META-INF/plugin.xml from the class path, gives its descriptor and creates the registered classes.
package com.intellij.ide.plugins

import java.awt.CardLayout
import java.awt.Color
import javax.swing.JComponent
import javax.swing.JPanel
import org.jdom.Element
import org.jdom.input.SAXBuilder

class PluginId(val idString: String)

class IdeaPluginDescriptor(val pluginId: PluginId, val name: String, val version: String, val vendor: String)

object PluginManagerCore {
    private val root: Element by lazy {
        val stream = PluginManagerCore::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")
            ?: error("META-INF/plugin.xml is not on the class path")
        stream.use { SAXBuilder().build(it).rootElement }
    }

    val descriptor: IdeaPluginDescriptor by lazy {
        IdeaPluginDescriptor(
            PluginId(root.getChildTextTrim("id")),
            root.getChildTextTrim("name"),
            root.getChildTextTrim("version"),
            root.getChildTextTrim("vendor")
        )
    }

    /** The descriptor of the plug-in that holds the class (the one in plugin.xml); null for a class that is not there. */
    @JvmStatic
    fun getPluginDescriptorOrPlatformByClassName(className: String): IdeaPluginDescriptor? =
        runCatching { Class.forName(className) }.getOrNull()?.let { descriptor }

    private val instances = HashMap<String, List<Any>>()

    /**
     * The instances of the classes registered under an extension tag, e.g. "semContributor", in
     * the order of plugin.xml; each is created once.
     */
    @Synchronized
    fun extensions(tag: String): List<Any> = instances.getOrPut(tag) {
        root.getChildren("extensions").flatMap { (it as Element).getChildren(tag) }.map { element ->
            element as Element
            val className = element.getAttributeValue("implementation") ?: element.getAttributeValue("builderClass")
            Class.forName(className).getDeclaredConstructor().newInstance()
        }
    }

    inline fun <reified T> extensionsOf(tag: String): List<T> = extensions(tag).map { it as T }
}

/** Shows one card at a time; each card is created by create(key) the first time it is selected. */
open class MultiPanel : JPanel(CardLayout()) {
    private val cards = HashMap<Int, JComponent>()

    var key: Any? = null
        private set

    open fun create(key: Int): JComponent = throw IllegalArgumentException("no card for key $key")

    /** The stand-in always switches at once, whatever [now] says. */
    fun select(key: Int, now: Boolean) {
        this.key = key
        cards.getOrPut(key) { create(key).also { add(it, key.toString()) } }
        (layout as CardLayout).show(this, key.toString())
    }
}

object PluginManagerConfigurable {
    @JvmField
    val SEARCH_FIELD_BORDER_COLOR = Color(0xC5C5C5)

    @JvmField
    val SEARCH_BG_COLOR = Color(0xFFFFFF)
}
