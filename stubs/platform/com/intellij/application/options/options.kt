// Stand-in for the IDE platform API (com.intellij.application.options): the module combo box.
package com.intellij.application.options

import com.intellij.openapi.module.Module
import javax.swing.JComboBox

/** Lists the modules given to it; a module that isn't listed can't be selected. */
class ModuleDescriptionsComboBox : JComboBox<Module>() {
    var selectedModule: Module?
        get() = selectedItem as Module?
        set(value) {
            selectedItem = value
        }

    fun setModules(modules: Collection<Module>) {
        removeAllItems()
        modules.forEach { addItem(it) }
    }
}
