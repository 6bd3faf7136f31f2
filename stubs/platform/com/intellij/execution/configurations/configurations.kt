// Stand-in for the IDE platform API (com.intellij.execution.configurations): run configuration
// types, their factories and the module-based configuration with the module it runs in.
package com.intellij.execution.configurations

import com.intellij.openapi.module.Module
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import org.jetbrains.uast.UFile

interface ConfigurationType {
    fun getDisplayName(): String
    fun getConfigurationFactories(): Array<ConfigurationFactory>
}

abstract class ConfigurationFactory(val type: ConfigurationType) {
    abstract fun createTemplateConfiguration(project: Project): RunConfiguration
}

interface RunConfiguration {
    val project: Project
    var name: String
    fun getConfigurationEditor(): SettingsEditor<out RunConfiguration>
}

/** The module a configuration runs in. */
open class RunConfigurationModule(val project: Project) {
    var module: Module? = null
}

/**
 * Finds classes by name in the module and its dependencies, or in the whole project without a
 * module. The stand-in's libraries hold no classes to search, whatever classesInLibraries says.
 */
class JavaRunConfigurationModule(project: Project, classesInLibraries: Boolean) : RunConfigurationModule(project) {
    /** The qualified name may give nested classes with '.' or '$'. */
    fun findClass(qualifiedName: String): PsiClass? {
        val name = qualifiedName.replace('$', '.')
        return projectClasses(project, module).find { it.qualifiedName == name }
    }
}

/** The classes of the module's files (of all files without a module): top-level, nested and file facades. */
fun projectClasses(project: Project, module: Module?): Sequence<PsiClass> {
    val scope = module?.moduleContentWithDependenciesScope ?: GlobalSearchScope.projectScope(project)
    fun PsiElement.descendants(): Sequence<PsiElement> = sequenceOf(this) + children.asSequence().flatMap { it.descendants() }
    return PsiManager.getInstance(project).allFiles().asSequence().filter { scope.contains(it.virtualFile) }.flatMap { file ->
        ((file.uElement as? UFile)?.classes.orEmpty().map { it.javaPsi } + file.descendants().filterIsInstance<PsiClass>()).distinct()
    }
}

abstract class ModuleBasedConfiguration<T : RunConfigurationModule>(
    override var name: String,
    val configurationModule: T,
    val factory: ConfigurationFactory
) : RunConfiguration {
    override val project: Project get() = configurationModule.project
}
