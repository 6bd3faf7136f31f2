// Stand-in for the IDE platform API (com.intellij.psi.search): scopes are predicates on files.
package com.intellij.psi.search

import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.JavaDirectoryService
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiPackage

open class SearchScope(private val accepts: (VirtualFile) -> Boolean) {
    fun contains(file: VirtualFile): Boolean = accepts(file)
}

class GlobalSearchScope(accepts: (VirtualFile) -> Boolean) : SearchScope(accepts) {
    companion object {
        @JvmStatic
        fun projectScope(project: Project) =
            GlobalSearchScope { file -> project.modules.any { it.contentRoot.isAncestorOf(file) } }

        @JvmStatic
        fun moduleScope(module: Module) = GlobalSearchScope { module.contentRoot.isAncestorOf(it) }

        @JvmStatic
        fun filesScope(project: Project, files: Collection<VirtualFile>) = GlobalSearchScope { it in files }

        /**
         * A file matches only when its extension is a type's default extension, unlike the
         * platform, which compares the file's actual file type.
         */
        @JvmStatic
        fun getScopeRestrictedByFileTypes(scope: GlobalSearchScope, vararg fileTypes: LanguageFileType?) =
            GlobalSearchScope { file -> scope.contains(file) && fileTypes.any { it?.defaultExtension == file.extension } }
    }
}

object UsageSearchContext {
    const val IN_CODE: Short = 1
}

object PackageScope {
    /** The files whose directory is the package's (or, with subpackages, below it). */
    @JvmStatic
    fun packageScope(aPackage: PsiPackage, includeSubpackages: Boolean) = GlobalSearchScope { file ->
        val name = file.parent?.let { JavaDirectoryService.getInstance().getPackage(PsiDirectory(aPackage.project, it)) }?.qualifiedName
        name == aPackage.qualifiedName || includeSubpackages && name != null && name.startsWith(aPackage.qualifiedName + ".")
    }
}
