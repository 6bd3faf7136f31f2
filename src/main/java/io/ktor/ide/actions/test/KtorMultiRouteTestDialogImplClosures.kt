package io.ktor.ide.actions.test

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.ui.ReferenceEditorComboWithBrowseButton
import com.intellij.ui.layout.Row
import com.intellij.ui.table.JBTable
import java.awt.Component
import java.awt.Container
import javax.swing.DefaultCellEditor
import javax.swing.JTextField
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.DefaultTableModel
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer

/**
 * Opens the package chooser of the dialog's package field, as its browse button does.
 */
internal class KtorMultiRouteTestDialogImplCreateCenterPanelClosure1x2x1(
    private val dialog: KtorMultiRouteTestDialogImpl
) : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {
        fun find(component: Component): ReferenceEditorComboWithBrowseButton? =
            component as? ReferenceEditorComboWithBrowseButton ?: (component as? Container)?.components?.firstNotNullOfOrNull(::find)
        find(dialog.contentPanel)?.button?.doClick()
    }
}

/**
 * The label row above the table holds nothing but its label.
 */
internal object KtorMultiRouteTestDialogImplCreateCenterPanelClosure1x3 : (Row) -> Unit {
    override fun invoke(row: Row) {}
}

/**
 * The routes table: a check box column, then method and route, read only, then the editable test
 * name.
 */
internal class KtorMultiRouteTestDialogImplCreateCenterPanelClosure1x4x1(
    data: Array<Array<Any>>,
    headers: Array<String>
) : DefaultTableModel(data, headers) {
    override fun getColumnClass(columnIndex: Int): Class<*> =
        if (columnIndex == 0) java.lang.Boolean::class.java else super.getColumnClass(columnIndex)

    override fun isCellEditable(row: Int, column: Int) = column == 0 || column == 3
}

/**
 * Shows the test names.
 */
internal class KtorMultiRouteTestDialogImplCreateCenterPanelIvClosure1x4x1 : DefaultTableCellRenderer()

/**
 * Edits a test name in the text field; the edit is kept only when the name matches
 * KT_IDENTIFIER_REGEX, otherwise the editing goes on.
 */
internal class KtorMultiRouteTestDialogImplCreateCenterPanelEditorClosure1x4x1(
    val renderer: TableCellRenderer,
    private val textField: JTextField
) : DefaultCellEditor(textField) {
    override fun stopCellEditing(): Boolean =
        KtorMultiRouteTestDialogImpl.KT_IDENTIFIER_REGEX.matches(textField.text) && super.stopCellEditing()
}

/**
 * The table of the model, whose test name column is rendered and edited by the given editor and its
 * renderer.
 */
internal class KtorMultiRouteTestDialogImplCreateCenterPanelTableClosure1x4x1(
    private val editor: KtorMultiRouteTestDialogImplCreateCenterPanelEditorClosure1x4x1,
    model: DefaultTableModel
) : JBTable(model) {
    override fun getCellEditor(row: Int, column: Int): TableCellEditor =
        if (convertColumnIndexToModel(column) == 3) editor else super.getCellEditor(row, column)

    override fun getCellRenderer(row: Int, column: Int): TableCellRenderer =
        if (convertColumnIndexToModel(column) == 3) editor.renderer else super.getCellRenderer(row, column)
}
