package io.ktor.initializr.intellij.settings

import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.CellBuilder

internal object CreateTextFieldCellBuilder :
    (CellBuilder<out JBTextField>) -> CellBuilder<JBTextField> {

    // Identity mapping that only narrows the builder's component type
    @Suppress("UNCHECKED_CAST")
    override fun invoke(builder: CellBuilder<out JBTextField>): CellBuilder<JBTextField> {
        // Erasure means the cast is never checked at runtime, and the same builder instance is
        // returned.
        return builder as CellBuilder<JBTextField>
    }
}
