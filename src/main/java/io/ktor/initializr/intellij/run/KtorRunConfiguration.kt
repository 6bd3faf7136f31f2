package io.ktor.initializr.intellij.run

import com.intellij.execution.CommonJavaRunConfigurationParameters
import com.intellij.execution.ShortenCommandLine
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.JavaRunConfigurationModule
import com.intellij.execution.configurations.ModuleBasedConfiguration
import com.intellij.openapi.project.Project

/**
 * The Java application run configuration of a Ktor module: the main class with its program
 * parameters, the module whose class path and JDK it runs with, and the JRE.
 */
class KtorRunConfiguration(
    name: String,
    project: Project,
    factory: ConfigurationFactory
) : ModuleBasedConfiguration<JavaRunConfigurationModule>(name, JavaRunConfigurationModule(project, true), factory),
    CommonJavaRunConfigurationParameters {
    /**
     * The runtime name of the main class: a nested class is written with '$'.
     */
    var mainClassName: String? = null
    /**
     * Reads mainClassName and keeps no value of its own.
     */
    val runClass: String? get() = mainClassName
    /**
     * Kept private and reached only through the CommonJavaRunConfigurationParameters getter and
     * setter below.
     */
    private var programParameters: String? = null
    var alternativeJrePath: String? = null
    var isAlternativeJrePathEnabled = false
    var includeProvidedScope = false
    var shortenCommandLine: ShortenCommandLine? = null

    override fun getProgramParameters() = programParameters

    override fun setProgramParameters(value: String?) {
        programParameters = value
    }

    /**
     * A new editor is built on every call, bound to this configuration's project.
     */
    override fun getConfigurationEditor() = KtorRunConfigurationEditor(project)
}
