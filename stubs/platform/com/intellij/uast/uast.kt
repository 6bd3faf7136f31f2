// Stand-in for the IDE platform API (com.intellij.uast).
package com.intellij.uast

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker

/** Tracks the changes of the project's code. */
class UastModificationTracker : ModificationTracker {
    companion object {
        @JvmStatic
        fun getInstance(project: Project): UastModificationTracker =
            project.service(UastModificationTracker::class.java) { UastModificationTracker() }
    }
}
