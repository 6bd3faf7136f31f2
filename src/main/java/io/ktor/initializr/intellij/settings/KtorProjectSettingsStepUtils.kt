/*
 * Builds rows of a wizard form with the IntelliJ UI DSL: text fields, a project-location chooser,
 * a button selector, a combo box, a check box and a toggle list. Most fields are bound to
 * observable GraphProperty values; the list writes into a set owned by the caller. Each
 * LayoutBuilder extension adds exactly one row and leaves a large gap after it. Optional
 * validation lambdas let callers wrap the created cell. Location text passes through getUiPath for
 * display and getModelPath for storage, so the bound property keeps canonical paths while the
 * field shows home-relative, system-dependent ones.
 */
package io.ktor.initializr.intellij.settings

import com.intellij.ide.IdeBundle
import com.intellij.ide.starters.JavaStartersBundle
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.comap
import com.intellij.openapi.observable.properties.map
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.io.FileUtil
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.ButtonSelectorToolbar
import com.intellij.ui.layout.CellBuilder
import com.intellij.ui.layout.GrowPolicy
import com.intellij.ui.layout.LayoutBuilder
import com.intellij.ui.layout.buttonSelector
import javax.swing.DefaultComboBoxModel
import javax.swing.DefaultListModel
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.border.EmptyBorder

fun LayoutBuilder.createTextField(
    title: String,
    property: GraphProperty<String>,
    isFocused: Boolean = false,
    isEnabled: Boolean = true,
    comment: String? = null,
    withValidation: CellBuilder<JBTextField>.() -> CellBuilder<JBTextField> = { this }
) {
    row(title) {
        largeGapAfter()
        // withValidation gets the new cell, and focus, comment and enabled state are applied to
        // whatever it returns. The default returns the cell unchanged.
        withValidation(textField(property).growPolicy(GrowPolicy.SHORT_TEXT))
            .apply { if (isFocused) focused() }
            .apply { comment?.also { comment(it) } }
            .enabled(isEnabled)
    }
}

fun LayoutBuilder.createLocationField(
    locationProperty: GraphProperty<String>,
    wizardContext: WizardContext?,
    withValidation: CellBuilder<TextFieldWithBrowseButton>.() -> CellBuilder<TextFieldWithBrowseButton>
) {
    row(JavaStartersBundle.message("title.project.location.label")) {
        withValidation(
            textFieldWithBrowseButton(
                property = locationProperty
                    .map { getUiPath(it) }
                    .comap { getModelPath(it) },
                fileChooserTitle = IdeBundle.message(
                    "title.select.project.file.directory",
                    wizardContext?.presentationName ?: "project"
                ),
                project = wizardContext?.project,
                fileChooserDescriptor = FileChooserDescriptorFactory.createSingleLocalFileDescriptor().withFileFilter { it.isDirectory },
                fileChosen = { chosenFile -> getUiPath(chosenFile.path) }
            )
        )
    }.largeGapAfter()
}

fun <T> LayoutBuilder.createSelector(
    title: String,
    options: Collection<T>,
    property: GraphProperty<T>,
    render: (T) -> String
): ButtonSelectorToolbar {
    // Assigned inside the row lambda; the non-null assertion at the return assumes row runs that
    // lambda before returning.
    var projectTypesSelector: ButtonSelectorToolbar? = null
    row(title) {
        projectTypesSelector = buttonSelector(
            options = options,
            property = property,
            renderer = render
        )
    }.largeGapAfter()
    return projectTypesSelector!!
}

fun <T> LayoutBuilder.createCombobox(
    title: String,
    comboboxModel: DefaultComboBoxModel<T>,
    options: List<T>,
    property: GraphProperty<T>,
    renderer: ListCellRenderer<T>,
    comment: String? = null
) {
    row(title) {
        largeGapAfter()
        // Options are appended to whatever the model already holds, so passing a model that
        // already has items keeps the old entries.
        comboboxModel.addAll(options)
        comboBox(comboboxModel, property, renderer)
            .growPolicy(GrowPolicy.SHORT_TEXT)
            .apply { comment?.also { comment(it) } }
    }
}

fun LayoutBuilder.createCheckbox(
    text: String,
    property: GraphProperty<Boolean>,
    comment: String? = null
) {
    row {
        largeGapAfter()
        checkBox(
            text = text,
            property = property,
            comment = comment
        ).growPolicy(GrowPolicy.SHORT_TEXT)
    }
}

fun <T> LayoutBuilder.createListPane(
    listModel: DefaultListModel<T>,
    selectedValues: MutableSet<T>,
    renderer: ListCellRenderer<T>
) {
    row {
        largeGapAfter()
        scrollPane(
            JBList(listModel).apply {
                selectionMode = ListSelectionModel.SINGLE_INTERVAL_SELECTION
                // Lets animated icons drawn by the renderer keep repainting inside the list.
                putClientProperty(AnimatedIcon.ANIMATION_IN_RENDERER_ALLOWED, true)
                cellRenderer = renderer
                // Every cell is 50 pixels high regardless of what the renderer returns.
                fixedCellHeight = 50
                // The selection model ends in single selection, so each change reports one
                // selectedValue to the listener below.
                selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
                border = EmptyBorder(0, 0, 0, 0)
                // Each selection toggles the value's membership in selectedValues, once a click
                // ends; a cleared selection toggles nothing
                addListSelectionListener {
                    if (it.valueIsAdjusting || selectedValue == null) return@addListSelectionListener
                    if (selectedValues.contains(selectedValue)) {
                        selectedValues.remove(selectedValue)
                    } else {
                        selectedValues.add(selectedValue)
                    }
                }
            }
        )
    }
}

/**
 * Trims the text, expands a leading "~" to the user's home directory and canonicalizes it. For
 * example, " ~/ktor/../app " becomes "<home>/app" with forward slashes.
 */
fun getModelPath(path: String): String = FileUtil.toCanonicalPath(FileUtil.expandUserHome(path.trim()))

/**
 * Converts a stored path back for display: separators become system-dependent and the home prefix
 * becomes "~", so "<home>/app" shows as "~/app" on Unix.
 */
fun getUiPath(path: String): String = FileUtil.getLocationRelativeToUserHome(FileUtil.toSystemDependentName(path.trim()), false)
