/*
 * Builds Ktor test code from IDE code templates: it fills template properties to render a test
 * method's text, and it creates or reuses a test class file in a target directory.
 * createTestClassFromCodeTemplate either creates a new file from the template and then adds test
 * imports through fixImports, or edits an existing file through its editor document. After each
 * such edit it commits the document and calls itself again until it reaches a class that has a
 * body. findApplicationExtension walks from a UAST element to the method that holds a routing
 * call, following references to route extensions when needed. camelCase is shared by the
 * test-method and class builders.
 */
package io.ktor.ide.actions.test

import com.intellij.codeInsight.CodeInsightUtil
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.ide.fileTemplates.FileTemplateDescriptor
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.ide.fileTemplates.FileTemplateUtil
import com.intellij.ide.starters.shared.TextValidationFunction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.refactoring.suggested.endOffset
import com.intellij.refactoring.suggested.startOffset
import com.intellij.testIntegration.TestFramework
import com.intellij.testIntegration.TestIntegrationUtils.MethodKind
import io.ktor.ide.isRouteExtensionMethod
import io.ktor.ide.isRoutingMethodCall
import io.ktor.initializr.intellij.KtorStarterBundle
import java.io.IOException
import java.util.Properties
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.getParentOfType
import org.jetbrains.uast.getUCallExpression
import org.jetbrains.uast.getUastParentOfType
import org.jetbrains.uast.withContainingElements
import org.jetbrains.uast.toUElement

class TestActionsUtils {
    companion object {
        private val LOG = Logger.getInstance(TestActionsUtils::class.java)

        /**
         * Returns an error message when the text holds a slash, a single quote or a double quote;
         * null means the text is accepted, and null input is also accepted.
         */
        val CHECK_NO_SLASHES = TextValidationFunction { fieldText ->
            if (fieldText != null && (fieldText.contains('/') || fieldText.contains("'") || fieldText.contains("\"")))
                KtorStarterBundle.message("ktor.message.symbols.not.allowed.in.testfun", fieldText)
            else null
        }

        // template property names
        private const val KTOR_TEMPLATE_METHOD_NAME = "NAME" // name of the test method
        private const val KTOR_TEMPLATE_HTTP_METHOD = "HTTP_METHOD" // get/post/...
        private const val KTOR_TEMPLATE_ROUTE = "ROUTE" // full route name
        private const val KTOR_TEMPLATE_CONFIGURE_ROUTING = "CONFIGURE_SERVER" // static function to configure test

        /**
         * Filled with the destination package for a new file, and with an empty string when
         * rendering into a file that already exists.
         */
        private const val KTOR_TEMPLATE_PACKAGE = "PACKAGE_NAME"

        /**
         * Set to an empty string for class templates, and stripped literally from rendered method
         * text, so neither output keeps the placeholder.
         */
        private const val KTOR_TEMPLATE_BODY = "BODY"

        /**
         * Uppercases the first character and lowercases the rest, so "GET" and "get" both give
         * "Get"; name must be non-empty, because name[0] throws on an empty string.
         */
        internal fun camelCase(name: String) = name[0].toUpperCase() + name.drop(1).toLowerCase()

        /*
         * Constructs a test method body from the provided code template & parameters
         */
        fun createTestMethodText(
            descriptor: TestFramework?,
            project: Project,
            name: String,
            requestPath: String,

            requestMethod: String,
            moduleMethodName: String?
        ): String {
            // The descriptor is force-unwrapped, so a null framework throws here before any
            // template is read.
            val testTemplate = FileTemplateManager.getInstance(project)
                .getCodeTemplate(MethodKind.TEST.getFileTemplateDescriptor(descriptor!!).fileName)
            val templateText = try {
                with(FileTemplateManager.getInstance(project).defaultProperties) {
                    setProperty(KTOR_TEMPLATE_METHOD_NAME, name)
                    // The HTTP method is normalised through camelCase, for example "POST" becomes
                    // "Post".
                    setProperty(KTOR_TEMPLATE_HTTP_METHOD, camelCase(requestMethod))
                    setProperty(KTOR_TEMPLATE_ROUTE, requestPath)
                    // With a module method name such as "module", the template receives the call
                    // text "module()"; without one it receives an empty string.
                    setProperty(
                        KTOR_TEMPLATE_CONFIGURE_ROUTING,
                        if (moduleMethodName != null) "$moduleMethodName()"
                        else ""
                    )
                    // Renders the template with the properties set just above.
                    testTemplate.getText(this)
                }
            } catch (e: IOException) {
                // On an IOException while rendering, the raw template text is used, so its
                // placeholders are left unsubstituted, apart from the body placeholder removed
                // below.
                LOG.warn(e)
                testTemplate.text
            }

            // The body placeholder is removed from the method text
            return StringUtil.replace(templateText, "\${$KTOR_TEMPLATE_BODY}", "")
        }

        /**
         * The visited set guards the recursion through route extensions; each top-level call
         * starts with a fresh empty set unless the caller passes one.
         */
        fun findApplicationExtension(uElement: UElement, visited: MutableSet<UElement> = mutableSetOf()): UMethod? {
            return when (
                val function = uElement.withContainingElements.firstOrNull {
                    isRouteExtensionMethod(it) || isRoutingMethodCall(it)
                }
            ) {
                null -> null
                else -> {
                    if (isRouteExtensionMethod(function)) {
                        // For a route extension, project references to it are searched and each
                        // usage's call expression is resolved recursively up to its application
                        // method. Each extension is searched once, so recursive calls end.
                        val uCallsOutput = function.sourcePsi?.takeIf { visited.add(function) }?.let {
                            // Usages are searched only in project scope, so references from
                            // libraries are not followed.
                            ReferencesSearch.search(
                                it,
                                GlobalSearchScope.projectScope(it.project)
                            )
                        }?.mapNotNull {
                            // Each reference is mapped to a UAST call expression, and references
                            // that give none are dropped.
                            it.element.toUElement()?.getUCallExpression()
                        }?.asSequence()
                        // The sequence is lazy, so resolution stops at the first usage that yields
                        // a method; null if no usage does.
                        uCallsOutput?.mapNotNull {
                            findApplicationExtension(it, visited)
                        }?.firstOrNull()
                    } else if (isRoutingMethodCall(function)) {
                        // A routing call resolves to its nearest enclosing method; strict=true
                        // skips the call element itself.
                        function.getParentOfType<UMethod>(true)
                    } else {
                        null
                    }
                }
            }
        }

        /* Builds the test name from the HTTP method and the route segments */
        fun calculateTestName(route: String, methodName: String) =
            "test${camelCase(methodName)}${
            if (route == "") "EmptyRoute"
            else {
                route.split('/').asSequence()
                    // Segments without a letter or a digit drop out, and the others keep only
                    // those, so that the name stays a valid Kotlin name: "{id}" gives "Id".
                    .filter { routeName -> routeName.any { it.isLetterOrDigit() } }
                    .map { routeName -> routeName.filter { it.isLetterOrDigit() } }
                    .joinToString("", transform = this::camelCase)
            }}"

        /*
         * creates a test class from code template
         */
        fun createTestClassFromCodeTemplate(
            className: String,
            fileTemplateDescriptor: FileTemplateDescriptor,
            targetDirectory: PsiDirectory,
            srcPackage: String,
            dstPackage: String,
            moduleMethodName: String?
        ): UClass? {
            // The class template is looked up by the descriptor's file name in the project's code
            // templates.
            val template =
                FileTemplateManager.getInstance(targetDirectory.project).getCodeTemplate(fileTemplateDescriptor.fileName)
            // The default properties are passed as the Properties defaults, so lookups fall back
            // to them while the values set here stay in this object only.
            val props = Properties(FileTemplateManager.getInstance(targetDirectory.project).defaultProperties).apply {
                // The template's name and class name attributes both get className.
                setProperty(FileTemplate.ATTRIBUTE_NAME, className)
                setProperty(FileTemplate.ATTRIBUTE_CLASS_NAME, className)
                setProperty(KTOR_TEMPLATE_BODY, "")
            }

            // Only the target directory itself is searched for an existing "<className>.kt".
            val fileName = "$className.kt"
            return when (val file = targetDirectory.findFile(fileName)) {
                null -> {
                    try {
                        // An empty destination package stays empty, which corresponds to the
                        // default package.
                        props.setProperty(KTOR_TEMPLATE_PACKAGE, dstPackage.takeIf { it.isNotEmpty() } ?: "")
                        // The created element may be the class itself or its file; in either case
                        // the first UAST class is taken.
                        FileTemplateUtil.createFromTemplate(template, fileName, props, targetDirectory).run {
                            when (this) {
                                is PsiClass -> this.getUastParentOfType<UClass>(false)
                                is PsiFile -> {
                                    // With strict=false, a child that is itself a class counts, so
                                    // the first top-level class in the file is returned.
                                    this.children.mapNotNull { it.getUastParentOfType<UClass>(false) }.firstOrNull()
                                }
                                else -> null
                            }?.also { generatedClass ->
                                generatedClass.sourcePsi?.let { classPsi ->
                                    val editor = CodeInsightUtil.positionCursor(
                                        targetDirectory.project, this.containingFile, classPsi
                                    )
                                    // Imports are added only to newly created files; srcPackage is
                                    // passed only when it differs from dstPackage, so a module in
                                    // the same package gets no extra import.
                                    fixImports(
                                        this.containingFile,
                                        editor,
                                        targetDirectory.project,
                                        srcPackage.takeIf { p -> p != dstPackage },
                                        moduleMethodName
                                    )
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Any failure while creating the file or fixing imports is logged and
                        // yields null instead of propagating.
                        LOG.warn(e)
                        // Any exception from creation or import fixing ends in null instead of
                        // propagating.
                        null
                    }
                }
                else -> {
                    // Text rendered into an already existing file gets an empty package value.
                    props.setProperty(KTOR_TEMPLATE_PACKAGE, "")
                    // An existing file with no PSI children is deleted and the call repeats, which
                    // then takes the new-file branch above.
                    if (file.children.isEmpty()) {
                        file.delete()
                        createTestClassFromCodeTemplate(
                            className,
                            fileTemplateDescriptor,
                            targetDirectory,
                            srcPackage,
                            dstPackage,
                            moduleMethodName
                        )
                    } else {
                        file.run {
                            // The editor is opened on the existing file with the cursor at its
                            // first child; its document is what the edits below change.
                            val editor =
                                CodeInsightUtil.positionCursor(targetDirectory.project, this, this.children.first())
                            // Only a class whose name equals className is reused; other classes in
                            // the file are ignored.
                            this.children
                                .mapNotNull { it.getUastParentOfType<UClass>(false) }
                                .firstOrNull { it.name == className }
                                .let { existing ->
                                    if (existing == null) {
                                        // When the file lacks the class, the rendered template is
                                        // appended at the end of the file and the search is
                                        // repeated.
                                        editor.document
                                            .insertString(
                                                file.endOffset,
                                                template.getText(props)
                                            )
                                        // The commit makes the PSI reflect the inserted text, so
                                        // the recursive call can find the new class.
                                        PsiDocumentManager.getInstance(targetDirectory.project)
                                            .commitDocument(editor.document)

                                        return createTestClassFromCodeTemplate(
                                            className,
                                            fileTemplateDescriptor,
                                            targetDirectory,
                                            srcPackage,
                                            dstPackage,
                                            moduleMethodName
                                        )
                                    }
                                    // A class without source PSI yields null.
                                    when (val classPsi = existing.sourcePsi) {
                                        null -> null
                                        else -> {
                                            // A Kotlin class body is detected by its PSI
                                            // implementation class name containing "KtClassBody".
                                            val kotlinClassBody =
                                                classPsi.children.firstOrNull {
                                                    it.javaClass.name.contains("KtClassBody")
                                                }
                                            // A class declared without a body, such as "class
                                            // FooTest", has its whole text replaced by the
                                            // rendered template, and the lookup then runs again.
                                            if (kotlinClassBody == null) {
                                                editor.document.run {
                                                    deleteString(classPsi.startOffset, classPsi.endOffset)
                                                    insertString(classPsi.startOffset, template.getText(props))
                                                }
                                                PsiDocumentManager.getInstance(targetDirectory.project)
                                                    .commitDocument(editor.document)
                                                return createTestClassFromCodeTemplate(
                                                    className,
                                                    fileTemplateDescriptor,
                                                    targetDirectory,
                                                    srcPackage,
                                                    dstPackage,
                                                    moduleMethodName
                                                )
                                            }
                                            // A class that already has a body is returned
                                            // unchanged, and no imports are added on this path.
                                            existing
                                        }
                                    }
                                }
                        }
                    }
                }
            }
        }

        /**
         * Inserts the Ktor test imports after the file's import list; if no child's PSI class name
         * contains "Import", the file is left unchanged.
         */
        private fun fixImports(
            file: PsiFile,
            editor: Editor,
            project: Project,
            srcPackage: String?,
            moduleMethodName: String?
        ) {
            file.children.firstOrNull { it.javaClass.name.contains("Import") }?.also { uImport ->
                uImport.endOffset.also { offs ->
                    editor.document.insertString(
                        offs,
                        KTOR_TEST_IMPORTS
                    )
                    if (srcPackage != null && moduleMethodName != null) {
                        // This text is inserted at the same offset as the test imports, so it ends
                        // up before them: the module import comes first and the Ktor test imports
                        // follow it.
                        editor.document.insertString(offs, "\nimport $srcPackage.$moduleMethodName")
                    }
                    // The commit syncs the PSI with the inserted import text.
                    PsiDocumentManager.getInstance(project).commitDocument(editor.document)
                }
            }
        }

        /**
         * The text starts with a newline so the first import begins on its own line after the
         * existing import list.
         */
        const val KTOR_TEST_IMPORTS =
            "\nimport io.ktor.http.*\n" +
                    "import io.ktor.server.testing.*\n" +
                    "import kotlin.test.Test\n"
    }
}
