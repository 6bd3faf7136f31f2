// Stand-in for the IDE platform API (com.intellij.ide.plugins): reads the plug-in's
// META-INF/plugin.xml from the class path, gives its descriptor and creates the registered classes.
package com.intellij.ide.plugins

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
