// Stand-in for the IDE platform API (com.intellij.openapi.ui): modal questions are answered through
// one hook, Messages.answer, the way a user would answer them.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.Component
import javax.swing.Icon
import javax.swing.JComponent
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
