// Stand-in for the IDE platform API (com.intellij.ui.components): plain Swing components.
package com.intellij.ui.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Component
import java.awt.LayoutManager
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.ListModel
import javax.swing.SwingConstants
import javax.swing.Timer

open class JBTextField : JTextField()

open class JBList<T>(model: ListModel<T>) : JList<T>(model)

/**
 * A panel whose children go into [contentPanel]; while loading, a "Loading..." label shows above
 * them once [startDelayMs] have passed.
 */
class JBLoadingPanel(layout: LayoutManager, parent: Disposable, private val startDelayMs: Int) : JPanel(BorderLayout()) {
    val contentPanel = JPanel(layout)
    private val loadingLabel = JLabel("Loading...", SwingConstants.CENTER)
    private var timer: Timer? = null

    @Volatile
    var isLoading = false
        private set

    init {
        super.addImpl(contentPanel, BorderLayout.CENTER, -1)
        Disposer.register(parent, object : Disposable {
            override fun dispose() {
                timer?.stop()
            }
        })
    }

    override fun addImpl(comp: Component, constraints: Any?, index: Int) = contentPanel.add(comp, constraints, index)

    fun startLoading() {
        isLoading = true
        // The label goes into the panel's north edge and pushes the content down, whereas the
        // IDE's JBLoadingPanel paints an animated loading indicator over its content.
        timer = Timer(startDelayMs) { if (isLoading) super.addImpl(loadingLabel, BorderLayout.NORTH, -1) }.apply {
            isRepeats = false
            start()
        }
    }

    fun stopLoading() {
        isLoading = false
        timer?.stop()
        remove(loadingLabel)
    }
}

open class JBScrollPane(view: Component, vsbPolicy: Int, hsbPolicy: Int) : JScrollPane(view, vsbPolicy, hsbPolicy)

class JBCheckBox(text: String) : JCheckBox(text)
