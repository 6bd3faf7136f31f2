/*
 * Implements the features list's selection with per-row mouse and key listeners, keeping a lead
 * row as the anchor for Shift-click ranges and as the start for arrow moves. Each change sets
 * isSelection on rows and then calls container.selectionChanged so the listener learns of it. The
 * search panel, when set, supplies the search field that Up on the first row and typed characters
 * go to.
 */
package io.ktor.initializr.intellij.features

import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/**
 * A click selects one row, Ctrl/Cmd+click adds or removes a row, Shift+click selects a range, and
 * the arrow keys move the selection. Up on the first row and typing hand over to the search field.
 */
class MultiSelectionKtorFeatureEventHandler : KtorFeatureEventHandler() {
    private var mySearchPanel: KtorSearchResultPanel? = null
    /**
     * Last row clicked, toggled or set; null after clear, so the next arrow press starts at the
     * first row.
     */
    private var lead: ListKtorFeatureComponent? = null

    fun setSearchPanel(searchPanel: KtorSearchResultPanel?) {
        mySearchPanel = searchPanel
    }

    override fun add(row: ListKtorFeatureComponent) {
        row.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                val anchor = lead
                when {
                    // A Shift-click with no lead yet falls through to the branches below.
                    e.isShiftDown && anchor != null -> selectRange(anchor, row)
                    e.isControlDown || e.isMetaDown -> toggle(row)
                    else -> setSelection(row)
                }
                row.requestFocusInWindow()
            }
        })
        row.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                when (e.keyCode) {
                    KeyEvent.VK_UP -> if (row === container.rows.first()) searchField()?.requestFocus() else moveSelection(-1)
                    KeyEvent.VK_DOWN -> moveSelection(1)
                    else -> return
                }
                e.consume()
            }

            override fun keyTyped(e: KeyEvent) {
                val field = searchField() ?: return
                // Control characters and shortcuts stay with the list; only printable text moves
                // to the search field.
                if (e.keyChar.isISOControl() || e.isControlDown || e.isMetaDown) return
                field.requestFocus()
                field.textEditor.replaceSelection(e.keyChar.toString())
                e.consume()
            }
        })
    }

    private fun searchField() = mySearchPanel?.controller?.searchField

    override fun clear() {
        lead = null
    }

    override fun setSelection(row: ListKtorFeatureComponent) {
        container.rows.forEach { it.isSelection = it === row }
        lead = row
        container.selectionChanged()
        container.scrollRectToVisible(row.bounds)
    }

    private fun toggle(row: ListKtorFeatureComponent) {
        row.isSelection = !row.isSelection
        lead = row
        container.selectionChanged()
    }

    private fun selectRange(from: ListKtorFeatureComponent, to: ListKtorFeatureComponent) {
        val rows = container.rows
        // Independent of order: from index 5 to index 2 selects 2..5. The lead stays put, so later
        // Shift-clicks extend from the same anchor.
        val range = minOf(rows.indexOf(from), rows.indexOf(to))..maxOf(rows.indexOf(from), rows.indexOf(to))
        rows.forEachIndexed { index, it -> it.isSelection = index in range }
        container.selectionChanged()
    }

    override fun moveSelection(step: Int) {
        val rows = container.rows
        if (rows.isEmpty()) return
        // With no lead, the first row is chosen whatever the step; otherwise the target is
        // clamped, so Up on row 0 stays on row 0.
        val index = lead?.let { rows.indexOf(it) + step } ?: 0
        setSelection(rows[index.coerceIn(0, rows.size - 1)])
    }
}
