// Stand-in for the IDE platform API (com.intellij.openapi.project): a project is the list of its
// modules and the services created for it.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.module.Module

class Project(val name: String = "project", val basePath: String? = null) : Disposable {
    val modules = mutableListOf<Module>()
    var isDisposed = false
        private set
    private val services = HashMap<Class<*>, Any>()

    /** The project's single instance of a service, created on first use. */
    @Synchronized
    fun <T : Any> service(cls: Class<T>, create: () -> T): T = cls.cast(services.getOrPut(cls, create))

    override fun dispose() {
        isDisposed = true
    }
}

class DumbService(val project: Project) {
    /** True while the stand-in pretends to index. */
    var isDumb = false

    companion object {
        @JvmStatic
        fun getInstance(project: Project): DumbService = project.service(DumbService::class.java) { DumbService(project) }

        @JvmStatic
        fun isDumb(project: Project): Boolean = getInstance(project).isDumb
    }
}
