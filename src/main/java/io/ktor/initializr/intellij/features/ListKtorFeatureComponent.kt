package io.ktor.initializr.intellij.features

import icons.KtorStarterIcons
import io.ktor.initializr.intellij.KtorModuleBuilder
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font
import java.awt.GridLayout
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.UIManager
import javax.swing.border.EmptyBorder

/**
 * One feature in a list: its icon, name and short description, and a check box that selects it.
 * The icon, the check box and the builder's feature ids follow the model, whichever row or
 * requirement selected it.
 */
class ListKtorFeatureComponent(
    val model: KtorFeatureModel,
    private val builder: KtorModuleBuilder
) : JPanel(BorderLayout()) {
    private val iconLabel = JLabel()
    val checkBox = JCheckBox()

    /**
     * Whether the row is selected in its list, which is not whether its feature is selected.
     */
    var isSelection = false
        set(value) {
            field = value
            // Both colors come from the current look and feel.
            background = if (value) UIManager.getColor("List.selectionBackground") else UIManager.getColor("List.background")
        }

    init {
        border = EmptyBorder(4, 8, 4, 8)
        // Assigned through the setter so that the background starts as the list color.
        isSelection = false
        isFocusable = true
        val text = JPanel(GridLayout(2, 1)).apply {
            // Transparent, so the row background shows the selection behind the text.
            isOpaque = false
            add(JLabel(model.feature.name).apply { font = font.deriveFont(Font.BOLD) })
            add(JLabel(model.feature.shortDescription).apply { foreground = GRAY_COLOR })
        }
        iconLabel.border = EmptyBorder(0, 0, 0, 8)
        checkBox.isOpaque = false
        add(iconLabel, BorderLayout.WEST)
        add(text)
        add(checkBox, BorderLayout.EAST)
        // A model already selected through another row is carried into this row and into the
        // builder.
        update()
        // A click sets the model, whose listeners then update every row of that feature.
        checkBox.addActionListener { model.selected = checkBox.isSelected }
        model.onSelect(::update)
        model.onUnselect(::update)
    }

    private fun update() {
        val ids = builder.featureIds
        val id = model.feature.id
        // Every row of the feature runs this, so the id is added only when it is missing.
        builder.featureIds = if (!model.selected) ids - id else if (id in ids) ids else ids + id
        // Setting isSelected fires no action event, so this does not loop back into the model.
        checkBox.isSelected = model.selected
        iconLabel.icon = if (model.selected) KtorStarterIcons.Feature else KtorStarterIcons.FeatureDisabled
    }

    companion object {
        @JvmField
        val GRAY_COLOR = Color.GRAY
    }
}
