// Stand-in for the IDE platform API (com.intellij.openapi.options): the editor of a settings object.
package com.intellij.openapi.options

import javax.swing.JComponent

/** Its screen is made once, on first use; reset shows the settings, apply writes the edits back. */
abstract class SettingsEditor<Settings> {
    val component: JComponent by lazy { createEditor() }

    protected abstract fun resetEditorFrom(s: Settings)
    protected abstract fun applyEditorTo(s: Settings)
    protected abstract fun createEditor(): JComponent

    fun resetFrom(s: Settings) = resetEditorFrom(s)
    fun applyTo(s: Settings) = applyEditorTo(s)
}
