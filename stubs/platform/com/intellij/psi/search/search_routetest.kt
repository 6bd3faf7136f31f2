// Stand-in for the IDE platform API (com.intellij.psi.search): the scope of a package's files.
package com.intellij.psi.search

import com.intellij.psi.JavaDirectoryService
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiPackage

object PackageScope {
    /** The files whose directory is the package's (or, with subpackages, below it). */
    @JvmStatic
    fun packageScope(aPackage: PsiPackage, includeSubpackages: Boolean) = GlobalSearchScope { file ->
        val name = file.parent?.let { JavaDirectoryService.getInstance().getPackage(PsiDirectory(aPackage.project, it)) }?.qualifiedName
        name == aPackage.qualifiedName || includeSubpackages && name != null && name.startsWith(aPackage.qualifiedName + ".")
    }
}
