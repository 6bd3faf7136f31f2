// Stand-in for the IDE platform API (com.intellij.ide.plugins): the card panel and the search field
// colours of the plug-in manager, used by the features step.
package com.intellij.ide.plugins

import java.awt.CardLayout
import java.awt.Color
import javax.swing.JComponent
import javax.swing.JPanel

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
