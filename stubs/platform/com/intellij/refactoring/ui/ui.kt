// Stand-in for the IDE platform API (com.intellij.refactoring.ui): a package field whose browse button
// opens a chooser of the project's packages.
package com.intellij.refactoring.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.psi.JavaDirectoryService
import com.intellij.psi.PsiDirectory
import com.intellij.ui.ReferenceEditorComboWithBrowseButton
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JScrollPane

class PackageNameReferenceEditorCombo(text: String, project: Project, recentsKey: String, chooserTitle: String) :
    ReferenceEditorComboWithBrowseButton(text, project, recentsKey) {
    init {
        button.addActionListener {
            val chooser = PackageChooserDialog(project, chooserTitle)
            if (chooser.showAndGet()) chooser.list.selectedValue?.let { this.text = it }
        }
    }
}

/** Lists the packages of the modules' source and test roots. */
class PackageChooserDialog(project: Project, title: String) : DialogWrapper(project) {
    val list = JList(project.modules.flatMap { listOfNotNull(it.sourceRoot, it.testSourceRoot) }
        .flatMap { root -> root.walk().filter { it.isDirectory && it !== root }.toList() }
        .mapNotNull { JavaDirectoryService.getInstance().getPackage(PsiDirectory(project, it))?.qualifiedName }
        .distinct().sorted().toTypedArray())

    override fun createCenterPanel(): JComponent = JScrollPane(list)

    init {
        this.title = title
        init()
    }
}
