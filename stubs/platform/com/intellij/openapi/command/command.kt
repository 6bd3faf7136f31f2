// Stand-in for the IDE platform API (com.intellij.openapi.command): a command runs at once.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

class CommandProcessor {
    /**
     * Runs at once with no undo step, unlike the platform.
     */
    fun executeCommand(project: Project?, command: Runnable, name: String?, groupId: Any?) = command.run()

    companion object {
        private val instance = CommandProcessor()

        @JvmStatic
        fun getInstance(): CommandProcessor = instance
    }
}
