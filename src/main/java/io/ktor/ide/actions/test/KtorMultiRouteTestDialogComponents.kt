package io.ktor.ide.actions.test

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.ui.ReferenceEditorComboWithBrowseButton
import com.intellij.ui.table.JBTable
import io.ktor.ide.actions.test.KtorMultiRouteTestDialogImpl.Companion.TABLE_SELECTED_COLUMN_IDX
import io.ktor.ide.actions.test.KtorMultiRouteTestDialogImpl.Companion.TABLE_TEST_NAME_COLUMN_IDX
import java.awt.Component
import java.awt.Container
import javax.swing.DefaultCellEditor
import javax.swing.JTextField
import javax.swing.table.DefaultTableModel
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer

/**
 * Opens the package chooser of the dialog's package field, as its browse button does.
 */
internal class ChooseTestPackageAction(
    private val dialog: KtorMultiRouteTestDialogImpl
) : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {
        // The first combo found depth first is used; when there is none, nothing happens.
        fun find(component: Component): ReferenceEditorComboWithBrowseButton? =
            component as? ReferenceEditorComboWithBrowseButton ?: (component as? Container)?.components?.firstNotNullOfOrNull(::find)
        find(dialog.contentPanel)?.button?.doClick()
    }
}

/**
 * The routes table: a check box column, then method and route, read only, then the editable test
 * name.
 */
internal class RoutesTableModel(
    data: Array<Array<Any>>,
    headers: Array<String>
) : DefaultTableModel(data, headers) {
    /**
     * A Boolean column class makes the table draw and edit check boxes there.
     */
    override fun getColumnClass(columnIndex: Int): Class<*> =
        if (columnIndex == TABLE_SELECTED_COLUMN_IDX) java.lang.Boolean::class.java else super.getColumnClass(columnIndex)

    /**
     * Method and route cells are read only.
     */
    override fun isCellEditable(row: Int, column: Int) = column == TABLE_SELECTED_COLUMN_IDX || column == TABLE_TEST_NAME_COLUMN_IDX
}

/**
 * Edits a test name in the text field; the edit is kept only when the name matches
 * KT_IDENTIFIER_REGEX, otherwise the editing goes on.
 */
internal class TestNameCellEditor(
    val renderer: TableCellRenderer,
    private val textField: JTextField
) : DefaultCellEditor(textField) {
    /**
     * The name is checked first, so super only ends the edit when the name matches; false keeps
     * the editor open.
     */
    override fun stopCellEditing(): Boolean =
        KtorMultiRouteTestDialogImpl.KT_IDENTIFIER_REGEX.matches(textField.text) && super.stopCellEditing()
}

/**
 * The table of the model, whose test name column is rendered and edited by the given editor and its
 * renderer.
 */
internal class RoutesTable(
    private val editor: TestNameCellEditor,
    model: DefaultTableModel
) : JBTable(model) {
    /**
     * Columns may be moved on screen, so the view index is converted before being compared with
     * the model index.
     */
    override fun getCellEditor(row: Int, column: Int): TableCellEditor =
        if (convertColumnIndexToModel(column) == TABLE_TEST_NAME_COLUMN_IDX) editor else super.getCellEditor(row, column)

    override fun getCellRenderer(row: Int, column: Int): TableCellRenderer =
        if (convertColumnIndexToModel(column) == TABLE_TEST_NAME_COLUMN_IDX) editor.renderer else super.getCellRenderer(row, column)
}
