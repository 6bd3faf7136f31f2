/*
 * Lays out a vertical list: each visible child gets its preferred height and the container's inner
 * width, placed one after another from the top inset.
 */
package io.ktor.initializr.intellij.features

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager

/**
 * Stacks the visible components from top to bottom, each as wide as the container.
 */
class KtorFeatureListLayout : LayoutManager {
    /**
     * Children are read from the container on every layout, so nothing needs recording here.
     */
    override fun addLayoutComponent(name: String?, comp: Component?) {}

    override fun removeLayoutComponent(comp: Component?) {}

    override fun preferredLayoutSize(parent: Container): Dimension {
        // Hidden children take no space: visible heights 20 and 30 with insets of 2 on every side
        // give a height of 54.
        val sizes = parent.components.filter { it.isVisible }.map { it.preferredSize }
        val insets = parent.insets
        return Dimension(
            (sizes.maxOfOrNull { it.width } ?: 0) + insets.left + insets.right,
            sizes.sumOf { it.height } + insets.top + insets.bottom
        )
    }

    override fun minimumLayoutSize(parent: Container): Dimension = preferredLayoutSize(parent)

    override fun layoutContainer(parent: Container) {
        val insets = parent.insets
        var y = insets.top
        for (component in parent.components.filter { it.isVisible }) {
            val height = component.preferredSize.height
            // Width comes from the container, not the child's preferred width, so every row lines
            // up.
            component.setBounds(insets.left, y, parent.width - insets.left - insets.right, height)
            y += height
        }
    }
}
