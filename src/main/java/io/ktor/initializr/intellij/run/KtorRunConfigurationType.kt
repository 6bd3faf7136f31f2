package io.ktor.initializr.intellij.run

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.openapi.project.Project

/** The Ktor run configurations, made by its one factory. */
class KtorRunConfigurationType : ConfigurationType {
    override val displayName = "Ktor"
    override val configurationFactories: Array<ConfigurationFactory> = arrayOf(Factory(this))

    class Factory(type: KtorRunConfigurationType) : ConfigurationFactory(type) {
        override fun createTemplateConfiguration(project: Project) = KtorRunConfiguration("Ktor", project, this)
    }
}
