// Stand-in for the IDE platform API (com.intellij.openapi.ui): modal questions are answered through
// one hook, Messages.answer, the way a user would answer them.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.PanelWithAnchor
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager
import java.awt.event.ActionListener
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.UIManager

object Messages {
    const val OK = 0
    const val YES = 0
    const val NO = 1
    const val CANCEL = 2

    /**
     * The stand-in's one hook for modal questions: it gets the question (a [Question] or the
     * dialog being shown) and returns the button pressed. By default every question gets OK.
     */
    @JvmStatic
    var answer: (Any) -> Int = { OK }

    /** What a Messages call asked. */
    data class Question(val title: String, val message: String)

    @JvmStatic
    fun showOkCancelDialog(project: Project?, message: String, title: String, icon: Icon?): Int =
        answer(Question(title, message))

    @JvmStatic
    fun showYesNoDialog(parent: Component?, message: String, title: String, icon: Icon?): Int =
        answer(Question(title, message))

    @JvmStatic
    fun showErrorDialog(message: String, title: String) {
        answer(Question(title, message))
    }

    @JvmStatic
    fun getQuestionIcon(): Icon? = UIManager.getIcon("OptionPane.questionIcon")

    @JvmStatic
    fun getWarningIcon(): Icon? = UIManager.getIcon("OptionPane.warningIcon")

    @JvmStatic
    fun getErrorIcon(): Icon? = UIManager.getIcon("OptionPane.errorIcon")
}

/**
 * A modal dialog: its panel is built by init(); showAndGet() asks Messages.answer with the dialog
 * itself, and OK runs doOKAction().
 */
abstract class DialogWrapper(project: Project?) {
    val disposable: Disposable = Disposer.newDisposable()
    var title: String = ""
    var okButtonText: String = "OK"
        private set
    var isOK = false
        private set
    lateinit var contentPanel: JComponent
        private set

    protected abstract fun createCenterPanel(): JComponent

    protected fun init() {
        contentPanel = createCenterPanel()
    }

    protected fun setOKButtonText(text: String) {
        okButtonText = text
    }

    open fun getDimensionServiceKey(): String? = null

    open fun getHelpId(): String? = null

    open fun validate() {}

    protected open fun doOKAction() {
        isOK = true
    }

    fun showAndGet(): Boolean {
        if (Messages.answer(this) == Messages.OK) {
            validate()
            doOKAction()
        }
        Disposer.dispose(disposable)
        return isOK
    }
}

/** A component with its label on the side named by a BorderLayout location such as "West". */
class LabeledComponent<Comp : JComponent> : JPanel(BorderLayout()), PanelWithAnchor {
    private val label = JLabel()
    private var labeled: Comp? = null
    private var anchorComponent: JComponent? = null

    init {
        add(label, BorderLayout.NORTH)
    }

    var component: Comp
        get() = labeled!!
        set(value) {
            labeled?.let { remove(it) }
            labeled = value
            add(value, BorderLayout.CENTER)
        }

    var text: String
        get() = label.text
        set(value) {
            label.text = value
        }

    fun setLabelLocation(location: String) {
        remove(label)
        add(label, location)
    }

    /** The label takes the anchor's width. */
    override var anchor: JComponent?
        get() = anchorComponent ?: label
        set(value) {
            anchorComponent = value
            label.preferredSize = null
            if (value != null && value !== label) label.preferredSize = Dimension(value.preferredSize.width, label.preferredSize.height)
        }

    companion object {
        @JvmStatic
        fun <Comp : JComponent> create(component: Comp, text: String, labelLocation: String) = LabeledComponent<Comp>().also {
            it.component = component
            it.text = text
            it.setLabelLocation(labelLocation)
        }
    }
}

/**
 * Lays the visible children top-down at their preferred heights, vGap apart, stretched to the width
 * when fillHorizontally. The stand-in knows only the top alignment and no vertical fill.
 */
class VerticalFlowLayout(alignment: Int, private val hGap: Int, private val vGap: Int, private val fillHorizontally: Boolean, fillVertically: Boolean) :
    LayoutManager {
    companion object {
        const val TOP = 0
    }

    override fun addLayoutComponent(name: String?, comp: Component?) {}
    override fun removeLayoutComponent(comp: Component?) {}
    override fun preferredLayoutSize(parent: Container) = size(parent) { it.preferredSize }
    override fun minimumLayoutSize(parent: Container) = size(parent) { it.minimumSize }

    private fun size(parent: Container, of: (Component) -> Dimension): Dimension {
        val children = parent.components.filter { it.isVisible }
        val insets = parent.insets
        return Dimension(
            (children.maxOfOrNull { of(it).width } ?: 0) + 2 * hGap + insets.left + insets.right,
            children.sumOf { of(it).height } + vGap * maxOf(children.size - 1, 0) + insets.top + insets.bottom
        )
    }

    override fun layoutContainer(parent: Container) {
        val insets = parent.insets
        val width = parent.width - insets.left - insets.right - 2 * hGap
        var y = insets.top
        for (child in parent.components.filter { it.isVisible }) {
            val size = child.preferredSize
            child.setBounds(insets.left + hGap, y, if (fillHorizontally) width else minOf(size.width, width), size.height)
            y += size.height + vGap
        }
    }
}

/** A text field with a browse button beside it. */
class TextFieldWithBrowseButton : JPanel(BorderLayout()) {
    val textField = JTextField()
    private val button = JButton("...")

    init {
        add(textField, BorderLayout.CENTER)
        add(button, BorderLayout.EAST)
    }

    var text: String
        get() = textField.text
        set(value) {
            textField.text = value
        }

    fun addActionListener(listener: ActionListener) = button.addActionListener(listener)
}
