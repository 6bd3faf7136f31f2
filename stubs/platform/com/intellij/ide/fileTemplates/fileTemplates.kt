// Stand-in for the IDE platform API (com.intellij.ide.fileTemplates): code templates are the plug-in's
// fileTemplates/code/<name>.ft resources, rendered by Apache Velocity.
package com.intellij.ide.fileTemplates

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.io.StringWriter
import java.util.Properties
import org.apache.velocity.VelocityContext
import org.apache.velocity.app.VelocityEngine

class FileTemplateDescriptor(val fileName: String)

class FileTemplate(val name: String, val text: String) {
    /** The text with the attributes (and their defaults) filled in. */
    fun getText(attributes: Properties): String {
        val context = VelocityContext()
        attributes.stringPropertyNames().forEach { context.put(it, attributes.getProperty(it)) }
        return StringWriter().also { engine.evaluate(context, it, name, text) }.toString()
    }

    companion object {
        const val ATTRIBUTE_NAME = "NAME"
        const val ATTRIBUTE_CLASS_NAME = "CLASS_NAME"

        private val engine by lazy { VelocityEngine().apply { init() } }
    }
}

class FileTemplateManager {
    /** A fresh set of the attributes every template gets; the stand-in has none. */
    val defaultProperties: Properties get() = Properties()

    fun getCodeTemplate(templateName: String): FileTemplate {
        val stream = javaClass.classLoader.getResourceAsStream("fileTemplates/code/$templateName.ft")
            ?: error("no code template $templateName")
        return FileTemplate(templateName, stream.use { it.reader().readText() })
    }

    companion object {
        private val instance = FileTemplateManager()

        /**
         * The project is ignored here, so every project shares one manager, unlike the IDE, where
         * each project has its own.
         */
        @JvmStatic
        fun getInstance(project: Project): FileTemplateManager = instance
    }
}

object FileTemplateUtil {
    /** Writes the rendered template as a new file of the directory and gives its PSI file, outline built. */
    @JvmStatic
    fun createFromTemplate(template: FileTemplate, fileName: String, props: Properties, directory: PsiDirectory): PsiElement {
        val virtualFile = directory.virtualFile.findOrCreateChild(fileName, false)
        virtualFile.content = template.getText(props)
        val file = PsiFile(directory.project, virtualFile)
        PsiManager.getInstance(directory.project).register(file)
        PsiDocumentManager.getInstance(directory.project).commitDocument(Document(virtualFile))
        return file
    }
}
