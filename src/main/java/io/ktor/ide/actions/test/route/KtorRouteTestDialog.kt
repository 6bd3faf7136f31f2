/*
 * A DialogWrapper with one text field, bound to a GraphProperty that starts from
 * TestActionsUtils.calculateTestName. withSpecialValidation adds the field to
 * validatedTextComponents, and doOKAction closes the dialog only when validateFields passes.
 */
package io.ktor.ide.actions.test.route

import com.intellij.ide.starters.shared.CHECK_NOT_EMPTY
import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.GraphPropertyImpl.Companion.graphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.layout.panel
import io.ktor.ide.actions.test.TestActionsUtils
import io.ktor.ide.utils.ComponentWithFieldValidation
import io.ktor.initializr.intellij.KtorStarterBundle
import io.ktor.initializr.intellij.settings.createTextField
import javax.swing.JComponent
import javax.swing.JTextField

/**
 * Asks for the name of the test of one route, proposing one made of the method and the route. OK
 * is refused while the name is empty or holds '/', a quote or a double quote.
 */
class KtorRouteTestDialog(
    project: Project,
    route: String,
    methodName: String
) : DialogWrapper(project), ComponentWithFieldValidation {
    /**
     * Filled while createCenterPanel builds the field; until then the list is empty and
     * validateFields is true.
     */
    override val validatedTextComponents: MutableList<JTextField> = mutableListOf()
    /**
     * The dialog's own disposable, so the field's live checks end when the dialog is disposed.
     */
    override val parentDisposable: Disposable = disposable

    /**
     * Starts with the name computed from route and methodName; the bound field edits it, and
     * testName reads the current value.
     */
    private val testNameProperty: GraphProperty<String> =
        PropertyGraph().graphProperty { TestActionsUtils.calculateTestName(route, methodName) }
    val testName: String
        get() = testNameProperty.get()

    override fun createCenterPanel(): JComponent = panel {
        createTextField(
            KtorStarterBundle.message("ktor.select.test.routes.table.test.name.title"),
            testNameProperty,
            true
        ) {
            // Both are error checks, so either one blocks OK.
            withSpecialValidation(CHECK_NOT_EMPTY, TestActionsUtils.CHECK_NO_SLASHES)
        }
    }

    override fun doOKAction() {
        // validateFields runs every check, so each failing field shows its message; the dialog
        // closes with OK only when all pass.
        if (validateFields()) super.doOKAction()
    }

    init {
        title = KtorStarterBundle.message("ktor.generate.route.test.action")
        setOKButtonText(KtorStarterBundle.message("ktor.create.test.button.text"))
        // init() runs last because it builds the center panel, which needs testNameProperty and
        // validatedTextComponents; the property initializers above have already set them.
        init()
    }
}
