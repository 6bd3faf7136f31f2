// Stand-in for the IDE platform API (com.intellij.ui.layout): the panel DSL. It builds a real Swing
// panel, one grid row per row() with its label first, and binds the fields to graph properties
// both ways.
package com.intellij.ui.layout

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBTextField
import java.awt.Color
import java.awt.Component
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.HierarchyEvent
import java.io.File
import javax.swing.Box
import javax.swing.ButtonGroup
import javax.swing.ComboBoxModel
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.JToggleButton
import javax.swing.ListCellRenderer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * Only the members used here exist in these enums; the IDE's LCFlags, CCFlags and GrowPolicy have
 * more, such as fillY, growY and MEDIUM_TEXT.
 */
enum class LCFlags { fillX }

enum class CCFlags { growX }

enum class GrowPolicy { SHORT_TEXT }

/** The rows go top-down; without fillX the panel keeps them at their preferred width on the left. */
fun panel(vararg constraints: LCFlags, init: LayoutBuilder.() -> Unit): JPanel {
    // The result is a plain JPanel on a GridBagLayout, whereas the IDE's panel() returns a
    // DialogPanel laid out by MigLayout.
    val builder = LayoutBuilder(JPanel(GridBagLayout()))
    builder.init()
    val filler = GridBagConstraints().apply {
        gridx = 99
        gridy = builder.nextRow()
        weightx = if (LCFlags.fillX in constraints) 0.0 else 1.0
        weighty = 1.0
    }
    builder.panel.add(Box.createGlue(), filler)
    return builder.panel
}

class LayoutBuilder internal constructor(internal val panel: JPanel) {
    private var rows = 0

    internal fun nextRow() = rows++

    /** A row with an optional label; the label is made the label of the row's first component. */
    fun row(label: String? = null, init: Row.() -> Unit): Row = Row(this, label).apply(init)
}

class Row internal constructor(private val builder: LayoutBuilder, label: String?) {
    private val y = builder.nextRow()
    private val label = label?.let { JLabel(it) }
    private val cells = mutableListOf<JComponent>()
    private var columns = 0
    private var gapAfter = 4

    val growX = CCFlags.growX

    init {
        this.label?.let { addCell(it) }
    }

    /** Adds the component as the row's next cell, or under the component [under]. */
    internal fun <T : JComponent> addCell(component: T, grow: Boolean = false, under: JComponent? = null): CellBuilder<T> {
        val constraints = GridBagConstraints().apply {
            gridx = under?.let { constraintsOf(it).gridx } ?: columns++
            gridy = under?.let { builder.nextRow() } ?: y
            anchor = GridBagConstraints.WEST
            insets = Insets(0, 0, gapAfter, 8)
            if (grow) {
                fill = GridBagConstraints.HORIZONTAL
                weightx = 1.0
            }
        }
        builder.panel.add(component, constraints)
        cells += component
        if (label != null && label.labelFor == null && component !== label) label.labelFor = component
        return CellBuilder(this, component)
    }

    private fun constraintsOf(component: JComponent) = (builder.panel.layout as GridBagLayout).getConstraints(component)

    /** A wider gap below this row. */
    fun largeGapAfter() {
        gapAfter = 16
        cells.forEach { (builder.panel.layout as GridBagLayout).setConstraints(it, constraintsOf(it).apply { insets.bottom = gapAfter }) }
    }

    fun <T : JComponent> component(component: T): CellBuilder<T> = addCell(component)

    operator fun <T : JComponent> T.invoke(vararg constraints: CCFlags): CellBuilder<T> = addCell(this, CCFlags.growX in constraints)

    fun scrollPane(component: Component): CellBuilder<JScrollPane> = addCell(JScrollPane(component), grow = true)

    fun textField(property: GraphProperty<String>): CellBuilder<JBTextField> = addCell(JBTextField().bind(property))

    /** The browse button opens a file chooser; a chosen file that the descriptor accepts is shown as [fileChosen] gives it. */
    fun textFieldWithBrowseButton(
        property: GraphProperty<String>,
        fileChooserTitle: String,
        project: Project?,
        fileChooserDescriptor: FileChooserDescriptor,
        fileChosen: (VirtualFile) -> String
    ): CellBuilder<TextFieldWithBrowseButton> {
        val field = TextFieldWithBrowseButton()
        field.textField.bind(property)
        field.addActionListener {
            // The stub opens a Swing JFileChooser that shows both files and folders, and leaves
            // the project unused. It checks the descriptor only after the choice, so a rejected
            // file is dropped without a message. The IDE instead opens its own file chooser, which
            // the descriptor filters as the user browses.
            val chooser = JFileChooser(FileUtil.expandUserHome(field.text)).apply {
                dialogTitle = fileChooserTitle
                fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES
            }
            if (chooser.showOpenDialog(field) == JFileChooser.APPROVE_OPTION) {
                val file = virtualFileOf(chooser.selectedFile.absoluteFile)
                if (fileChooserDescriptor.isFileSelectable(file)) field.text = fileChosen(file)
            }
        }
        return addCell(field, grow = true)
    }

    fun <T> comboBox(model: ComboBoxModel<T>, property: GraphProperty<T>, renderer: ListCellRenderer<T>): CellBuilder<JComboBox<T>> {
        val comboBox = JComboBox(model)
        comboBox.renderer = renderer
        comboBox.selectedItem = property.get()
        val guard = Guard()
        @Suppress("UNCHECKED_CAST")
        comboBox.addActionListener { guard.run { property.set(comboBox.selectedItem as T) } }
        property.afterChange { guard.run { comboBox.selectedItem = it } }
        return addCell(comboBox)
    }

    fun checkBox(text: String, property: GraphProperty<Boolean>, comment: String? = null): CellBuilder<JCheckBox> {
        val checkBox = JCheckBox(text, property.get())
        val guard = Guard()
        checkBox.addItemListener { guard.run { property.set(checkBox.isSelected) } }
        property.afterChange { guard.run { checkBox.isSelected = it } }
        return addCell(checkBox).apply { comment?.let { comment(it) } }
    }
}

private fun virtualFileOf(file: File): VirtualFile = VirtualFile(file.name, file.parentFile?.let(::virtualFileOf), file.isDirectory)

/** Runs an action unless one is running already, so that a change does not echo back to its source. */
private class Guard {
    private var busy = false

    fun run(action: () -> Unit) {
        if (busy) return
        busy = true
        try {
            action()
        } finally {
            busy = false
        }
    }
}

private fun <F : JTextField> F.bind(property: GraphProperty<String>): F = apply {
    text = property.get()
    val guard = Guard()
    document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = guard.run { property.set(text) }
        override fun removeUpdate(e: DocumentEvent) = guard.run { property.set(text) }
        override fun changedUpdate(e: DocumentEvent) {}
    })
    property.afterChange { guard.run { if (text != it) text = it } }
}

class CellBuilder<T : JComponent> internal constructor(private val row: Row, val component: T) {
    fun growPolicy(growPolicy: GrowPolicy): CellBuilder<T> = apply {
        if (growPolicy == GrowPolicy.SHORT_TEXT && component is JTextField) component.columns = 25
    }

    /** The component takes the focus when it is shown. */
    fun focused(): CellBuilder<T> = apply {
        component.addHierarchyListener { e ->
            if (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L && component.isShowing) component.requestFocusInWindow()
        }
    }

    /** A grey note under the component. */
    fun comment(text: String): CellBuilder<T> = apply {
        row.addCell(JLabel(text).apply { foreground = Color.GRAY }, under = component)
    }

    fun enabled(isEnabled: Boolean): CellBuilder<T> = apply { component.isEnabled = isEnabled }
}

/** A row of toggle buttons, one per option, of which the one of the property's value is selected. */
class ButtonSelectorToolbar internal constructor() : JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))

fun <T> Row.buttonSelector(options: Collection<T>, property: GraphProperty<T>, renderer: (T) -> String): ButtonSelectorToolbar {
    val toolbar = ButtonSelectorToolbar()
    val group = ButtonGroup()
    val buttons = options.associateWith { option ->
        JToggleButton(renderer(option), option == property.get()).also {
            group.add(it)
            toolbar.add(it)
            it.addActionListener { property.set(option) }
        }
    }
    property.afterChange { buttons[it]?.isSelected = true }
    addCell(toolbar)
    return toolbar
}
