package io.ktor.ide.utils

import com.intellij.ide.starters.shared.TextValidationFunction
import com.intellij.ide.starters.shared.validateTextField
import com.intellij.ide.starters.shared.withValidation
import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.layout.CellBuilder
import javax.swing.JTextField

/**
 * A screen whose text fields are checked: the fields given checks through withValidation or
 * withSpecialValidation are collected in validatedTextComponents, and their live checks end with
 * parentDisposable.
 */
interface ComponentWithFieldValidation {
    val validatedTextComponents: MutableList<JTextField>
    val parentDisposable: Disposable

    /**
     * Checks every field (so each shows its message) and is true when none has an error;
     * warnings don't count.
     */
    fun validateFields(): Boolean = validatedTextComponents.map { validateTextField(it) }.all { it }

    /**
     * Text fields get error checks only, with no warning.
     */
    fun <T : JTextField> CellBuilder<T>.withSpecialValidation(
        vararg errorValidationUnits: TextValidationFunction
    ): CellBuilder<T> =
        withValidation(errorValidationUnits.asList(), null, validatedTextComponents, parentDisposable)

    /**
     * Browse fields can also have one warning check, which doesn't block validateFields.
     */
    fun CellBuilder<TextFieldWithBrowseButton>.withSpecialValidation(
        errorValidationUnits: List<TextValidationFunction>,
        warningValidationUnit: TextValidationFunction?
    ): CellBuilder<TextFieldWithBrowseButton> =
        withValidation(errorValidationUnits, warningValidationUnit, validatedTextComponents, parentDisposable)
}
