// Stand-in for the IDE platform API (com.intellij.execution): the IDE's own bundle, plain text for the few keys used.
package com.intellij.execution

import com.intellij.ideMessage
import com.intellij.psi.PsiClass

object ExecutionBundle {
    @JvmStatic
    fun message(key: String, vararg params: Any): String = ideMessage(key, params)
}

object JavaExecutionUtil {
    /** The name the JVM knows a class by: a nested class is joined to its outer class with '$'. */
    @JvmStatic
    fun getRuntimeQualifiedName(aClass: PsiClass): String? =
        aClass.containingClass?.let { outer -> getRuntimeQualifiedName(outer)?.let { "$it$" + aClass.name } } ?: aClass.qualifiedName
}

/** How a long class path is passed to the JVM. */
enum class ShortenCommandLine { NONE, JAR_MANIFEST, CLASSPATH_FILE, ARGS_FILE }

/** The parameters of a Java run configuration that the common parameters panel edits. */
interface CommonJavaRunConfigurationParameters {
    fun getProgramParameters(): String?
    fun setProgramParameters(value: String?)
}
