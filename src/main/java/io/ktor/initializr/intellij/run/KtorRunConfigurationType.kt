/*
 * Registers one kind of Ktor run configuration with the IDE. Its display name comes from the
 * bundle, and its single factory builds each template configuration under the bundle's default
 * name.
 */
package io.ktor.initializr.intellij.run

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.openapi.project.Project
import io.ktor.initializr.intellij.KtorStarterBundle

/**
 * The Ktor run configurations, made by its one factory.
 */
class KtorRunConfigurationType : ConfigurationType {
    /**
     * Built once per type, so every call to getConfigurationFactories returns the same array.
     */
    private val factories: Array<ConfigurationFactory> = arrayOf(Factory(this))

    override fun getDisplayName() = KtorStarterBundle.message("ktor.run.configuration.type.name")

    override fun getConfigurationFactories() = factories

    class Factory(type: KtorRunConfigurationType) : ConfigurationFactory(type) {
        override fun createTemplateConfiguration(project: Project) =
            KtorRunConfiguration(KtorStarterBundle.message("ktor.run.configuration.default.name"), project, this)
    }
}
