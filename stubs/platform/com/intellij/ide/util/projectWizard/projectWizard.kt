// Stand-in for the IDE platform API (com.intellij.ide.util.projectWizard): the new project wizard's
// builder, steps and context.
package com.intellij.ide.util.projectWizard

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.io.File
import javax.swing.JComponent

/** What the wizard knows while it runs: where and under which name the project is made. */
class WizardContext(val project: Project?, val disposable: Disposable) {
    var projectFileDirectory: String? = null
    var projectName: String? = null

    /** What is being made: a new project, or a module of an open project. */
    val presentationName: String get() = if (project == null) "project" else "module"
}

/**
 * One page of the wizard. The wizard shows [getComponent], calls [updateStep] when the page
 * opens, [validate] on Next or Finish, then [updateDataModel]; [disposeUIResources] when it closes.
 */
abstract class ModuleWizardStep {
    abstract fun getComponent(): JComponent
    abstract fun updateDataModel()
    open fun updateStep() {}
    open fun validate(): Boolean = true
    open fun disposeUIResources() {}
    open fun getHelpId(): String? = null
}

/**
 * What a module builder registered in plugin.xml gives the wizard: its steps, and on Finish the
 * project made at the name and directory the steps wrote into the context.
 */
abstract class ModuleBuilder {
    abstract fun createWizardSteps(wizardContext: WizardContext): Array<ModuleWizardStep>

    open fun createProject(name: String, path: String): Project? = Project(name, path)
}

object ProjectWizardUtil {
    /** [prefix] + [extension], or with the first number appended that names no entry of [directory]. */
    @JvmStatic
    fun findNonExistingFileName(directory: String, prefix: String, extension: String): String =
        generateSequence(0) { it + 1 }.map { if (it == 0) prefix + extension else "$prefix$it$extension" }
            .first { !File(directory, it).exists() }
}
