// Stand-in for the IDE platform API (com.intellij.openapi.wm): focus requests go to Swing.
package com.intellij.openapi.wm

import java.awt.Component
import javax.swing.SwingUtilities

class IdeFocusManager private constructor() {
    /** Runs the action once the events queued so far, focus changes among them, are handled. */
    fun doWhenFocusSettlesDown(action: Runnable) = SwingUtilities.invokeLater(action)

    /**
     * Returns nothing here, where the platform returns an ActionCallback.
     */
    fun requestFocus(c: Component, forced: Boolean) {
        if (forced) c.requestFocus() else c.requestFocusInWindow()
    }

    companion object {
        private val instance = IdeFocusManager()

        @JvmStatic
        fun getGlobalInstance(): IdeFocusManager = instance
    }
}
