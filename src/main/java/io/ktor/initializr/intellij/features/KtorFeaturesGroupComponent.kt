package io.ktor.initializr.intellij.features

import io.ktor.initializr.api.json.KtorFeatureSearchResult
import java.awt.Dimension
import java.awt.Font
import java.awt.Rectangle
import java.util.function.Consumer
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.Scrollable
import javax.swing.border.EmptyBorder

/**
 * A list of features by group: a title for each group, then one row per feature. The event handler
 * changes the selection of rows; every change is passed to the selection listener.
 */
abstract class KtorFeaturesGroupComponent(
    layout: KtorFeatureListLayout,
    val myEventHandler: KtorFeatureEventHandler,
    private val componentFactory: (KtorFeatureSearchResult) -> ListKtorFeatureComponent
) : JPanel(layout), Scrollable {
    /**
     * These are the rows of all groups in display order; the event handler finds ranges and moves
     * by their index here.
     */
    val rows = mutableListOf<ListKtorFeatureComponent>()
    private var selectionListener: Consumer<KtorFeaturesGroupComponent>? = null

    val selection: List<ListKtorFeatureComponent> get() = rows.filter { it.isSelection }

    init {
        // Connected before any row is added, so the handler can reach this container from then on.
        myEventHandler.connect(this)
    }

    fun addGroup(group: KtorFeaturesGroup) {
        // The title shows the group's size, e.g. "Web (3)".
        add(JLabel("${group.name} (${group.elements.size})").apply {
            font = font.deriveFont(Font.BOLD)
            border = EmptyBorder(8, 8, 4, 8)
        })
        for (element in group.elements) {
            val row = componentFactory(element)
            rows += row
            add(row)
            myEventHandler.add(row)
        }
    }

    /**
     * Removes every group; a selection that is lost is reported as empty.
     */
    fun clear() {
        // Read before the rows go, because selection is computed from rows.
        val hadSelection = selection.isNotEmpty()
        rows.clear()
        removeAll()
        // The handler also forgets its last row, which belonged to the removed rows.
        myEventHandler.clear()
        if (hadSelection) selectionChanged()
    }

    /**
     * Selects the first row, unless there is a selection already.
     */
    fun initialSelection() {
        if (selection.isEmpty()) rows.firstOrNull()?.let { myEventHandler.setSelection(it) }
    }

    fun setSelectionListener(listener: Consumer<KtorFeaturesGroupComponent>) {
        selectionListener = listener
    }

    fun selectionChanged() {
        selectionListener?.accept(this)
        // Repainted because row backgrounds show the selection.
        repaint()
    }

    override fun getPreferredScrollableViewportSize(): Dimension = preferredSize

    /**
     * One arrow or wheel step scrolls 16 pixels, and one block step scrolls a visible height.
     */
    override fun getScrollableUnitIncrement(visibleRect: Rectangle, orientation: Int, direction: Int) = 16

    override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int) =
        visibleRect.height

    // Rows are as wide as the view, so long descriptions are cut rather than scrolled sideways.
    override fun getScrollableTracksViewportWidth() = true

    override fun getScrollableTracksViewportHeight() = false
}
