// Stand-in for the IDE platform API (com.intellij.openapi.ui): a labeled component and the
// top-down flow layout.
package com.intellij.openapi.ui

import com.intellij.ui.PanelWithAnchor
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** A component with its label on the side named by a BorderLayout location such as "West". */
class LabeledComponent<Comp : JComponent> : JPanel(BorderLayout()), PanelWithAnchor {
    private val label = JLabel()
    private var labeled: Comp? = null
    private var anchorComponent: JComponent? = null

    init {
        add(label, BorderLayout.NORTH)
    }

    var component: Comp
        get() = labeled!!
        set(value) {
            labeled?.let { remove(it) }
            labeled = value
            add(value, BorderLayout.CENTER)
        }

    var text: String
        get() = label.text
        set(value) {
            label.text = value
        }

    fun setLabelLocation(location: String) {
        remove(label)
        add(label, location)
    }

    /** The label takes the anchor's width. */
    override var anchor: JComponent?
        get() = anchorComponent ?: label
        set(value) {
            anchorComponent = value
            label.preferredSize = null
            if (value != null && value !== label) label.preferredSize = Dimension(value.preferredSize.width, label.preferredSize.height)
        }

    companion object {
        @JvmStatic
        fun <Comp : JComponent> create(component: Comp, text: String, labelLocation: String) = LabeledComponent<Comp>().also {
            it.component = component
            it.text = text
            it.setLabelLocation(labelLocation)
        }
    }
}

/**
 * Lays the visible children top-down at their preferred heights, vGap apart, stretched to the width
 * when fillHorizontally. The stand-in knows only the top alignment (0) and no vertical fill.
 */
class VerticalFlowLayout(alignment: Int, private val hGap: Int, private val vGap: Int, private val fillHorizontally: Boolean, fillVertically: Boolean) :
    LayoutManager {
    override fun addLayoutComponent(name: String?, comp: Component?) {}
    override fun removeLayoutComponent(comp: Component?) {}
    override fun preferredLayoutSize(parent: Container) = size(parent) { it.preferredSize }
    override fun minimumLayoutSize(parent: Container) = size(parent) { it.minimumSize }

    private fun size(parent: Container, of: (Component) -> Dimension): Dimension {
        val children = parent.components.filter { it.isVisible }
        val insets = parent.insets
        return Dimension(
            (children.maxOfOrNull { of(it).width } ?: 0) + 2 * hGap + insets.left + insets.right,
            children.sumOf { of(it).height } + vGap * maxOf(children.size - 1, 0) + insets.top + insets.bottom
        )
    }

    override fun layoutContainer(parent: Container) {
        val insets = parent.insets
        val width = parent.width - insets.left - insets.right - 2 * hGap
        var y = insets.top
        for (child in parent.components.filter { it.isVisible }) {
            val size = child.preferredSize
            child.setBounds(insets.left + hGap, y, if (fillHorizontally) width else minOf(size.width, width), size.height)
            y += size.height + vGap
        }
    }
}
