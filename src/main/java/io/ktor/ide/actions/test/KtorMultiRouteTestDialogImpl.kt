/*
 * A modal dialog collects a test class name, a target package and a subset of a module's Ktor
 * routes, then exposes these choices through KtorMultiRouteTestDialog. createCenterPanel builds
 * three things: a class-name field bound to a property graph, a package combo with a Shift+Enter
 * chooser shortcut, and a four-column table with one checked row per mapping. The getters read
 * back from the table model and the combo, so they only work after init has built the panel. On
 * OK, the package is saved to recents, and if a class with the chosen name already exists there,
 * the user must confirm before the dialog closes.
 */
package io.ktor.ide.actions.test

import com.intellij.CommonBundle
import com.intellij.ide.starters.shared.CHECK_NOT_EMPTY
import com.intellij.ide.starters.shared.withValidation
import com.intellij.java.JavaBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.GraphPropertyImpl.Companion.graphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiPackage
import com.intellij.psi.search.PackageScope
import com.intellij.refactoring.ui.PackageNameReferenceEditorCombo
import com.intellij.ui.RecentsManager
import com.intellij.ui.ReferenceEditorComboWithBrowseButton
import com.intellij.ui.layout.panel
import com.intellij.ui.table.JBTable
import io.ktor.ide.KtorUrlMapping
import io.ktor.ide.utils.ComponentWithFieldValidation
import io.ktor.initializr.intellij.KtorStarterBundle
import io.ktor.initializr.intellij.settings.createTextField
import java.awt.event.KeyEvent
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.DefaultTableModel
import javax.swing.table.TableColumnModel
import kotlin.math.max

class KtorMultiRouteTestDialogImpl(
    private val project: Project,
    moduleName: String,
    private val mappings: List<KtorUrlMapping>,
    private val srcPackage: PsiPackage?,
    dialogTitle: String
) : DialogWrapper(project), KtorMultiRouteTestDialog, ComponentWithFieldValidation {
    /**
     * Filled by withValidation in createCenterPanel; validate() checks these fields through
     * validateFields.
     */
    override val validatedTextComponents: MutableList<JTextField> = mutableListOf()

    override val parentDisposable: Disposable = disposable

    private val propertyGraph = PropertyGraph()

    private lateinit var myTargetPackageField: ReferenceEditorComboWithBrowseButton

    /**
     * Starts from calculateTestClassName(moduleName) and follows edits to the class-name text
     * field bound in createCenterPanel.
     */
    private val testClassNameProperty: GraphProperty<String> = propertyGraph.graphProperty { calculateTestClassName(moduleName) }
    override val testClassName: String
        get() = testClassNameProperty.get()

    override val selectedPackageName: String
        get() {
            return myTargetPackageField.text
        }

    /**
     * Walks model rows 0 until mappings.size, which relies on the table holding exactly one row
     * per mapping in mapping order. Rows whose checkbox cell is true become routes carrying the
     * possibly edited test name. For example, with three mappings and the second unchecked, two
     * routes come back in table order.
     */
    override val selectedUrls: List<KtorMultiRouteTestDialog.SelectedTestRoute>
        get() {
            return (0 until mappings.size).flatMap { modelRow ->
                if (tableModel.getValueAt(modelRow, TABLE_SELECTED_COLUMN_IDX) as Boolean) {
                    val method = tableModel.getValueAt(modelRow, TABLE_METHOD_COLUMN_IDX) as String
                    val url = tableModel.getValueAt(modelRow, TABLE_ROUTE_COLUMN_IDX) as String
                    val testName = tableModel.getValueAt(modelRow, TABLE_TEST_NAME_COLUMN_IDX) as String

                    return@flatMap listOf(KtorMultiRouteTestDialog.SelectedTestRoute(url, method, testName))
                }

                emptyList()
            }
        }

    /**
     * Using the class name as the key lets the dialog's size and position be remembered per dialog
     * class.
     */
    override fun getDimensionServiceKey(): String = javaClass.name
    override fun getHelpId(): String = "reference.ktor.dialogs.routeTest"

    /**
     * Assigned in createCenterPanel; reading selectedUrls before init runs would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var tableModel: DefaultTableModel

    override fun createCenterPanel(): JComponent {
        return panel {
            createTextField(KtorStarterBundle.message("ktor.route.test.class.name"), testClassNameProperty, true) {
                // The class name must be non-empty and free of slashes; the validators are tied to
                // the dialog's disposable.
                withValidation(
                    listOf(CHECK_NOT_EMPTY, TestActionsUtils.CHECK_NO_SLASHES),
                    null,
                    validatedTextComponents,
                    disposable
                )
            }

            row(KtorStarterBundle.message("ktor.select.package.test")) {
                // Pre-filled with the source package's qualified name, or empty without one;
                // recent entries come from the key that doOKAction writes to.
                myTargetPackageField = PackageNameReferenceEditorCombo(
                    srcPackage?.qualifiedName ?: "",
                    project,
                    KtorModuleTestRecentsKey,
                    JavaBundle.message("dialog.create.class.package.chooser.title")
                )

                // Shift+Enter in the package field triggers the chooser action
                val action = ChooseTestPackageAction(this@KtorMultiRouteTestDialogImpl)
                action.registerCustomShortcutSet(CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK)), myTargetPackageField.childComponent)

                component(myTargetPackageField)
            }

            // A label-only row heading the route table below.
            row(
                KtorStarterBundle.message("ktor.generate.test.for.following.routes"),
                init = {}
            )

            row {
                // Paths without a leading slash get one, so "users/{id}" is shown as
                // "/users/{id}"; the test name comes from the two-argument SelectedTestRoute
                // constructor.
                val allRoutes = mappings.map {
                    var pathPresentation = it.urlPath.presentation
                    if (!pathPresentation.startsWith("/")) {
                        pathPresentation = "/" + pathPresentation
                    }

                    KtorMultiRouteTestDialog.SelectedTestRoute(pathPresentation, it.method)
                }

                // Every row starts checked, with cells ordered to match the TABLE_*_COLUMN_IDX
                // constants.
                val tableData = allRoutes
                    .map { arrayOf<Any>(true, it.method, it.url, it.testName) }
                    .toTypedArray()

                val tableHeaders = arrayOf(
                    "",
                    KtorStarterBundle.message("ktor.select.test.routes.table.method.title"),
                    KtorStarterBundle.message("ktor.select.test.routes.table.route.title"),
                    KtorStarterBundle.message("ktor.select.test.routes.table.test.name.title")
                )

                tableModel = RoutesTableModel(tableData, tableHeaders)

                val renderer = DefaultTableCellRenderer()
                val jTextField = JTextField()
                val editor = TestNameCellEditor(renderer, jTextField)

                val table = RoutesTable(editor, tableModel)
                table.setShowGrid(false)

                val columnModel = table.columnModel
                // The checkbox and method columns are capped narrow, and the route column is
                // fitted to its content; the test-name column, being last, absorbs the remaining
                // width.
                columnModel.getColumn(TABLE_SELECTED_COLUMN_IDX).maxWidth = 25
                columnModel.getColumn(TABLE_METHOD_COLUMN_IDX).maxWidth = 60
                adjustWidth(table, columnModel, TABLE_ROUTE_COLUMN_IDX)
                table.autoResizeMode = JTable.AUTO_RESIZE_LAST_COLUMN

                scrollPane(table)
            }
        }
    }

    private fun adjustWidth(table: JBTable, columnModel: TableColumnModel, columnIndex: Int) {
        // The min size is set to 50, the rest of the space is
        // adjusted with AUTO_RESIZE_LAST_COLUMN
        var width = 50

        // Keeps the widest rendered minimum width plus 15 px of padding. For example, a widest
        // route of 120 px gives 135, one of 400 px is clamped to 300, and an empty table stays at
        // 50.
        for (row in 0 until table.rowCount) {
            val renderer = table.getCellRenderer(row, columnIndex)
            val comp = table.prepareRenderer(renderer, row, columnIndex)

            width = max(comp.minimumSize.width + 15, width)
        }

        if (width > 300) {
            width = 300
        }

        // Only maxWidth is set, so the column cannot grow past the measured width.
        columnModel.getColumn(columnIndex).maxWidth = width
    }

    override fun validate() {
        validateFields()
    }

    override fun doOKAction() {
        val recentsManager = RecentsManager.getInstance(project)
        recentsManager.registerRecentEntry(KtorModuleTestRecentsKey, myTargetPackageField.text)

        // A false result means the class already exists. Cancel keeps the dialog open, while OK
        // closes it anyway. The recent entry above is stored in either case.
        if (!checkCanCreateClass()) {
            if (Messages.showOkCancelDialog(project, KtorStarterBundle.message("ktor.message.class.already.exists", testClassName), CommonBundle.getErrorTitle(), Messages.getErrorIcon()) == Messages.CANCEL) return
        }
        super.doOKAction()
    }

    private fun checkCanCreateClass(): Boolean {
        // A package that does not exist yet cannot hold a clashing class, so creation is allowed.
        val packageToStore = JavaPsiFacade.getInstance(project).findPackage(selectedPackageName) ?: return true
        // Subpackages are excluded, so only a class directly in the chosen package counts as a
        // clash.
        val pkgScope = PackageScope.packageScope(packageToStore, false)
        val fqName = selectedPackageName + "." + testClassName
        return JavaPsiFacade.getInstance(project).findClass(fqName, pkgScope) == null
    }

    /**
     * This block comes after all property initializers, so propertyGraph and testClassNameProperty
     * already exist when init() triggers createCenterPanel.
     */
    init {
        title = dialogTitle
        setOKButtonText(KtorStarterBundle.message("ktor.create.test.button.text"))
        init()
    }

    companion object {
        /**
         * Shared by the table build and selectedUrls; the internal ones are also reachable from
         * other classes in this package.
         */
        internal const val TABLE_SELECTED_COLUMN_IDX = 0
        private const val TABLE_METHOD_COLUMN_IDX = 1
        private const val TABLE_ROUTE_COLUMN_IDX = 2
        internal const val TABLE_TEST_NAME_COLUMN_IDX = 3

        /**
         * Matches either a plain name (a letter or underscore followed by word characters) or a
         * backtick-quoted name without line breaks, backticks, dots, semicolons, colons, slashes,
         * square brackets or angle brackets.
         */
        internal val KT_IDENTIFIER_REGEX = Regex("([a-zA-Z_](\\w)*)|`([^\\r\\n`.;:\\/\\[\\]<>])+`")

        /**
         * Shared by the package combo and doOKAction, so packages confirmed here appear as recents
         * next time.
         */
        internal val KtorModuleTestRecentsKey = "KtorModuleTestDialog.RecentsKey"
    }
}
