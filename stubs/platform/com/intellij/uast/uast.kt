// Stand-in for the IDE platform API (com.intellij.uast).
package com.intellij.uast

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker

/** Counts the changes of the project's code; the stand-in's code changes when a document is committed. */
class UastModificationTracker : ModificationTracker {
    override var modificationCount: Long = 0

    companion object {
        @JvmStatic
        fun getInstance(project: Project): UastModificationTracker =
            project.service(UastModificationTracker::class.java) { UastModificationTracker() }
    }
}
