// Stand-in for the IDE platform API (com.intellij.testIntegration.createTest): tests go into the
// module's test source root, or its source root when it has none.
package com.intellij.testIntegration.createTest

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory

object CreateTestAction {
    /** The tests of a module stay in the module. */
    @JvmStatic
    fun suggestModuleForTests(project: Project, productionModule: Module): Module? = productionModule
}

object CreateTestUtils {
    @JvmStatic
    fun computeTestRoots(module: Module): List<VirtualFile> = listOfNotNull(module.testSourceRoot)

    @JvmStatic
    fun computeSuitableTestRootUrls(module: Module): List<String> = computeTestRoots(module).map { it.path }

    /** The package's directory in the test root, made when missing. */
    @JvmStatic
    fun selectTargetDirectory(packageName: String, project: Project, module: Module): PsiDirectory? {
        val root = module.testSourceRoot ?: module.sourceRoot
        return PsiDirectory(project, packageName.split('.').filter { it.isNotEmpty() }.fold(root) { dir, name -> dir.findOrCreateChild(name, true) })
    }
}
