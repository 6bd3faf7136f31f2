package io.ktor.ide.actions.test.route

import com.intellij.openapi.project.Project

/**
 * The route test action offered in the URL inlay of Ktor routes; one route is named through
 * KtorRouteTestDialog.
 */
class GenerateRouteTestActionImpl : GenerateRouteTestAction() {
    /**
     * The route and method name go to the dialog, which proposes the test name from them.
     */
    override fun createTestDialog(project: Project, route: String, methodName: String) =
        KtorRouteTestDialog(project, route, methodName)
}
