package io.ktor.initializr.intellij.features

import com.intellij.openapi.actionSystem.CustomShortcutSet
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.JComponent

/**
 * Turns the user's mouse and key events on the rows of one features list into its selection.
 */
abstract class KtorFeatureEventHandler {
    /**
     * Set by connect, which KtorFeaturesGroupComponent calls from its init; reading it earlier
     * throws.
     */
    lateinit var container: KtorFeaturesGroupComponent
        private set

    fun connect(container: KtorFeaturesGroupComponent) {
        this.container = container
    }

    abstract fun add(row: ListKtorFeatureComponent)

    abstract fun clear()

    abstract fun setSelection(row: ListKtorFeatureComponent)

    /**
     * Moves the selection step rows down (up when negative).
     */
    abstract fun moveSelection(step: Int)

    companion object {
        /**
         * The shortcuts run action wherever the focus is in the window of component.
         */
        fun addGlobalAction(component: JComponent, shortcutSet: CustomShortcutSet, action: () -> Unit) {
            for (keyStroke in shortcutSet.keyStrokes) {
                // The key stroke is also its action key, so each shortcut maps to its own action
                // entry.
                component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, keyStroke)
                component.actionMap.put(keyStroke, object : AbstractAction() {
                    override fun actionPerformed(e: ActionEvent) = action()
                })
            }
        }
    }
}
