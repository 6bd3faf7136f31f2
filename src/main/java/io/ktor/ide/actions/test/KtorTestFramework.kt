package io.ktor.ide.actions.test

import com.intellij.ide.fileTemplates.FileTemplateDescriptor
import com.intellij.testIntegration.TestFramework

/**
 * Ktor's tests: the class and method templates shipped in the plug-in's fileTemplates/code.
 */
class KtorTestFramework : TestFramework {
    /**
     * The templates are found by these file names.
     */
    override fun getTestClassFileTemplateDescriptor() = FileTemplateDescriptor("KtorTestClass.kt")

    override fun getTestMethodFileTemplateDescriptor() = FileTemplateDescriptor("KtorTestMethod.kt")
}
