package io.ktor.initializr.intellij.features

import com.intellij.ide.plugins.newui.PluginSearchTextField
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

/**
 * Up and Down in the search field move the selection of the list on screen, the search results or
 * the main list. The popup offers earlier queries; choosing one searches it again.
 */
abstract class KtorSearchUpDownPopupController(val searchField: PluginSearchTextField) {
    private var searchResultEventHandler: KtorFeatureEventHandler? = null
    private var eventHandler: KtorFeatureEventHandler? = null
    private var popup: JPopupMenu? = null

    init {
        searchField.textEditor.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                val step = when (e.keyCode) {
                    KeyEvent.VK_UP -> -1
                    KeyEvent.VK_DOWN -> 1
                    else -> return
                }
                // Search results come first: while they are showing, they get the move; otherwise
                // the main list gets it.
                listOfNotNull(searchResultEventHandler, eventHandler)
                    .firstOrNull { it.container.isShowing }
                    ?.moveSelection(step)
                // Up and Down are consumed even when neither list is showing.
                e.consume()
            }
        })
    }

    fun setSearchResultEventHandler(handler: KtorFeatureEventHandler) {
        searchResultEventHandler = handler
    }

    fun setEventHandler(handler: KtorFeatureEventHandler) {
        eventHandler = handler
    }

    fun hidePopup() {
        popup?.isVisible = false
        // Forgotten so that the next call builds a fresh popup.
        popup = null
    }

    /**
     * Offers the earlier queries that start with attribute, all of them when it is null.
     */
    fun showAttributesPopup(attribute: String?, caretPosition: Int) =
        showPopup(searchField.history.filter { attribute == null || it.startsWith(attribute) }, caretPosition)

    /**
     * Offers the earlier queries that contain the current text.
     */
    fun handleShowPopup() {
        // Earlier queries are matched without regard to case, and the exact current text is left
        // out.
        val text = searchField.text.trim()
        showPopup(
            searchField.history.filter { it != text && it.contains(text, true) },
            searchField.textEditor.caretPosition
        )
    }

    private fun showPopup(queries: List<String>, caretPosition: Int) {
        // At most one popup is open at a time; with no matching queries, none is open.
        hidePopup()
        if (queries.isEmpty()) return
        val editor = searchField.textEditor
        popup = JPopupMenu().apply {
            for (query in queries) {
                // Choosing a query only puts it into the field.
                add(JMenuItem(query)).addActionListener { editor.text = query }
            }
            // The popup opens below the field at the caret; x is 0 when the caret position has no
            // view.
            show(editor, editor.modelToView2D(caretPosition)?.x?.toInt() ?: 0, editor.height)
        }
    }
}
