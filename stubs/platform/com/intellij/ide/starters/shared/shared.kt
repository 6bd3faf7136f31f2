// Stand-in for the IDE platform API (com.intellij.ide.starters.shared): the checks of the new
// project wizard's text fields, shown on the field (tool tip and outline) as the text changes.
package com.intellij.ide.starters.shared

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.ui.layout.CellBuilder
import java.io.File
import javax.swing.JComponent
import javax.swing.JTextField
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** A message saying what is wrong with the text, or null when it is fine. */
fun interface TextValidationFunction {
    fun checkText(fieldText: String?): String?
}

private val JAVA_KEYWORDS = ("abstract assert boolean break byte case catch char class const continue default do double " +
    "else enum extends final finally float for goto if implements import instanceof int interface long native new " +
    "package private protected public return short static strictfp super switch synchronized this throw throws " +
    "transient try void volatile while true false null").split(' ').toSet()

private fun locationOf(text: String?) = File(FileUtil.expandUserHome(text.orEmpty().trim()))

object ValidationFunctions {
    val CHECK_NOT_EMPTY = TextValidationFunction { if (it.isNullOrBlank()) "The field must not be empty" else null }

    val CHECK_NO_WHITESPACES = TextValidationFunction { text ->
        if (text.orEmpty().any { it.isWhitespace() }) "Whitespaces are not allowed" else null
    }

    /** No dot-separated part may be a Java keyword (the text becomes a package or an artifact name). */
    val CHECK_NO_RESERVED_WORDS = TextValidationFunction { text ->
        text.orEmpty().split('.').firstOrNull { it in JAVA_KEYWORDS }?.let { "'$it' is a reserved word" }
    }

    val CHECK_LOCATION_FOR_ERROR = TextValidationFunction { text ->
        val location = locationOf(text)
        val existing = generateSequence(location.absoluteFile) { it.parentFile }.first { it.exists() }
        when {
            location.exists() && !location.isDirectory -> "A file with this name already exists"
            !existing.canWrite() -> "The directory ${existing.path} is not writable"
            else -> null
        }
    }

    val CHECK_LOCATION_FOR_WARNING = TextValidationFunction { text ->
        if (locationOf(text).list()?.isNotEmpty() == true) "The directory is not empty" else null
    }
}

val CHECK_NOT_EMPTY = ValidationFunctions.CHECK_NOT_EMPTY

private class FieldChecks(val errorChecks: List<TextValidationFunction>, val warningCheck: TextValidationFunction?)

/**
 * Attaches the checks to the cell's text field (that of a field with a browse button) and adds the
 * field to [validatedTextComponents]; the field shows the outcome as its text changes, until
 * [parentDisposable] is disposed.
 */
fun <T : JComponent> CellBuilder<T>.withValidation(
    errorChecks: List<TextValidationFunction>,
    warningCheck: TextValidationFunction?,
    validatedTextComponents: MutableList<JTextField>,
    parentDisposable: Disposable
): CellBuilder<T> {
    val field = (component as? TextFieldWithBrowseButton)?.textField ?: component as JTextField
    field.putClientProperty(FieldChecks::class.java, FieldChecks(errorChecks, warningCheck))
    validatedTextComponents += field
    val listener = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) { validateTextField(field) }
        override fun removeUpdate(e: DocumentEvent) { validateTextField(field) }
        override fun changedUpdate(e: DocumentEvent) {}
    }
    field.document.addDocumentListener(listener)
    Disposer.register(parentDisposable, object : Disposable {
        override fun dispose() = field.document.removeDocumentListener(listener)
    })
    return this
}

/**
 * Runs the checks attached to [field] and shows the first error, or else the warning, as its tool
 * tip and outline. False when there is an error.
 */
fun validateTextField(field: JTextField): Boolean {
    val checks = field.getClientProperty(FieldChecks::class.java) as? FieldChecks ?: return true
    val error = checks.errorChecks.firstNotNullOfOrNull { it.checkText(field.text) }
    val message = error ?: checks.warningCheck?.checkText(field.text)
    field.toolTipText = message
    field.putClientProperty("JComponent.outline", if (error != null) "error" else if (message != null) "warning" else null)
    return error == null
}

fun <T : JComponent> T.withVisualPadding(): T = apply { border = EmptyBorder(8, 16, 8, 16) }
