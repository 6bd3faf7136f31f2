package io.ktor.ide.actions.test.route

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.module.Module
import com.intellij.psi.PsiPackage
import io.ktor.ide.KtorUrlMapping
import io.ktor.ide.actions.test.KtorMultiRouteTestDialogImpl
import io.ktor.initializr.intellij.KtorStarterBundle

/**
 * Makes the tests of several routes: the dialog lists them, and each selected row gets a test in the
 * chosen package and class, under the row's test name.
 */
class MultiRouteGenerator(private val action: GenerateRouteTestAction) {
    fun generateRouteTests(
        module: Module,
        editor: Editor,
        mappings: List<KtorUrlMapping>,
        className: String,
        srcPackage: PsiPackage?,
        moduleMethodName: String?
    ) {
        val dialog = KtorMultiRouteTestDialogImpl(
            module.project,
            className,
            mappings,
            srcPackage,
            KtorStarterBundle.message("ktor.generate.route.test.action")
        )
        // Nothing is generated on cancel.
        if (!dialog.showAndGet()) return
        // A null source package becomes "", the default package.
        val srcPkg = srcPackage?.qualifiedName ?: ""
        // Every selected row goes into the same test class and package; with no row selected,
        // nothing is made.
        for (route in dialog.selectedUrls) {
            action.generateTestForRoute(
                dialog.testClassName,
                route.testName,
                module,
                srcPkg,
                dialog.selectedPackageName,
                route.url,
                route.method,
                moduleMethodName
            )
        }
    }
}
