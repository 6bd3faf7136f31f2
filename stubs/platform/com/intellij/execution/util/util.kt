// Stand-in for the IDE platform API (com.intellij.execution.util).
package com.intellij.execution.util

import com.intellij.execution.configurations.JavaRunConfigurationModule
import com.intellij.openapi.module.Module

object JavaParametersUtil {
    /** Whether the class lies in the module's sources (true) or its tests (false); null when it isn't found. */
    @JvmStatic
    fun isClassInProductionSources(className: String, module: Module?): Boolean? {
        module ?: return null
        val file = JavaRunConfigurationModule(module.project, false).also { it.module = module }
            .findClass(className)?.containingFile?.virtualFile ?: return null
        return module.sourceRoot.isAncestorOf(file)
    }
}
