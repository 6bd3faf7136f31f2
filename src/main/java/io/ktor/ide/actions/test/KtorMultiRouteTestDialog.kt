/*
 * Defines a dialog contract for generating tests over several routes, returning the chosen
 * package, test class name and routes, each with an editable test name derived from URL and
 * method.
 */
package io.ktor.ide.actions.test

import com.intellij.openapi.util.text.Strings

interface KtorMultiRouteTestDialog {
    data class SelectedTestRoute(val url: String, val method: String, var testName: String) {
        constructor(url: String, method: String) : this(url, method, TestActionsUtils.calculateTestName(url, method))
    }

    fun showAndGet(): Boolean
    val testClassName: String
    val selectedPackageName: String
    val selectedUrls: List<SelectedTestRoute>
    /**
     * Capitalizes the module name and appends "Test", so "application" becomes "ApplicationTest".
     */
    fun calculateTestClassName(moduleName: String) = Strings.capitalize(moduleName) + "Test"
}
