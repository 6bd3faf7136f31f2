// Stand-in for the IDE platform API (com.intellij.ide.util): string properties kept for the
// application and for each project while the run lasts.
package com.intellij.ide.util

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class PropertiesComponent {
    /**
     * Values live in memory only; the IDE keeps them between runs.
     */
    private val values = ConcurrentHashMap<String, String>()

    /** The stored number, or the default after storing it. */
    fun getOrInitLong(key: String, defaultValue: Long): Long = values.getOrPut(key) { defaultValue.toString() }.toLong()

    fun getBoolean(key: String): Boolean = values[key].toBoolean()

    fun setValue(key: String, value: String) {
        values[key] = value
    }

    fun setValue(key: String, value: Boolean) = setValue(key, value.toString())

    companion object {
        private val application = PropertiesComponent()

        @JvmStatic
        fun getInstance(): PropertiesComponent = application

        @JvmStatic
        fun getInstance(project: Project): PropertiesComponent = project.service(PropertiesComponent::class.java) { PropertiesComponent() }
    }
}
