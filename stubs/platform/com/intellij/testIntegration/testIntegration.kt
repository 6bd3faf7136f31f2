// Stand-in for the IDE platform API (com.intellij.testIntegration): a test framework names the code
// templates of its test classes and test methods.
package com.intellij.testIntegration

import com.intellij.ide.fileTemplates.FileTemplateDescriptor

interface TestFramework {
    fun getTestClassFileTemplateDescriptor(): FileTemplateDescriptor
    fun getTestMethodFileTemplateDescriptor(): FileTemplateDescriptor
}

object TestIntegrationUtils {
    enum class MethodKind {
        TEST_CLASS {
            override fun getFileTemplateDescriptor(framework: TestFramework) = framework.getTestClassFileTemplateDescriptor()
        },
        TEST {
            override fun getFileTemplateDescriptor(framework: TestFramework) = framework.getTestMethodFileTemplateDescriptor()
        };

        abstract fun getFileTemplateDescriptor(framework: TestFramework): FileTemplateDescriptor
    }
}
