// Stand-in for the IDE platform API (com.intellij.openapi.module): a module is a content root with
// source and test roots and the classes of its libraries.
package com.intellij.openapi.module

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope

class Module(val name: String, val project: Project) : Disposable {
    /** Fully qualified names of the classes that the module's libraries hold. */
    val libraryClasses = mutableSetOf<String>()
    val contentRoot = VirtualFile(name, null, true)
    val sourceRoot = contentRoot.findOrCreateChild("src", true)
    var testSourceRoot: VirtualFile? = contentRoot.findOrCreateChild("test", true)
    var isDisposed = false
        private set

    init {
        project.modules += this
    }

    val moduleScope: GlobalSearchScope get() = GlobalSearchScope.moduleScope(this)
    val moduleContentScope: GlobalSearchScope get() = GlobalSearchScope.moduleScope(this)
    /**
     * Same as moduleScope here; in the platform this also covers the module's dependencies.
     */
    val moduleContentWithDependenciesScope: GlobalSearchScope get() = GlobalSearchScope.moduleScope(this)

    override fun dispose() {
        isDisposed = true
    }

    override fun toString() = name
}

class ModuleManager(private val project: Project) {
    val modules: Array<Module> get() = project.modules.toTypedArray()

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ModuleManager = ModuleManager(project)
    }
}

object ModuleUtilCore {
    @JvmStatic
    fun findModuleForFile(file: VirtualFile?, project: Project): Module? =
        file?.let { project.modules.find { module -> module.contentRoot.isAncestorOf(it) } }

    @JvmStatic
    fun findModuleForPsiElement(element: PsiElement): Module? =
        element.containingFile?.let { findModuleForFile(it.virtualFile, element.project) }
}
