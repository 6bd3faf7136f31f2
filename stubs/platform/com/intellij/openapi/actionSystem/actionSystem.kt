// Stand-in for the IDE platform API (com.intellij.openapi.actionSystem): actions bound to key strokes
// through the Swing input and action maps.
package com.intellij.openapi.actionSystem

import java.awt.EventQueue
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.KeyStroke

class CustomShortcutSet(vararg val keyStrokes: KeyStroke)

class AnActionEvent(val inputEvent: InputEvent?)

abstract class AnAction {
    abstract fun actionPerformed(e: AnActionEvent)

    /** The shortcuts run this action while the component has the focus. */
    fun registerCustomShortcutSet(shortcutSet: CustomShortcutSet, component: JComponent) {
        for (keyStroke in shortcutSet.keyStrokes) {
            component.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, this)
            component.actionMap.put(this, object : AbstractAction() {
                override fun actionPerformed(e: ActionEvent) =
                    this@AnAction.actionPerformed(AnActionEvent(EventQueue.getCurrentEvent() as? InputEvent))
            })
        }
    }
}
