// Stand-in for the IDE platform API (com.intellij.jam).
package com.intellij.jam

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

object JavaLibraryUtils {
    @JvmStatic
    fun hasLibraryClass(project: Project, fqName: String): Boolean = project.modules.any { hasLibraryClass(it, fqName) }

    @JvmStatic
    fun hasLibraryClass(module: Module, fqName: String): Boolean = fqName in module.libraryClasses
}
