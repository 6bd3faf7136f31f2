// Stand-in for the IDE platform API (com.intellij.testIntegration): a test framework names the code
// templates of its test classes and test methods.
package com.intellij.testIntegration

import com.intellij.ide.fileTemplates.FileTemplateDescriptor

interface TestFramework {
    val testClassFileTemplateDescriptor: FileTemplateDescriptor
    val testMethodFileTemplateDescriptor: FileTemplateDescriptor
}

object TestIntegrationUtils {
    enum class MethodKind {
        TEST_CLASS {
            override fun getFileTemplateDescriptor(framework: TestFramework) = framework.testClassFileTemplateDescriptor
        },
        TEST {
            override fun getFileTemplateDescriptor(framework: TestFramework) = framework.testMethodFileTemplateDescriptor
        };

        abstract fun getFileTemplateDescriptor(framework: TestFramework): FileTemplateDescriptor
    }
}
