/*
 * Adds an inlay action on URL paths that generates Ktor route tests. It is offered only when all
 * URL schemes are HTTP, at least one resolved request has a method and the module has the Ktor
 * library. The action runs from the caret element through invoke into
 * generateTestFromUrlPathContext. That method first settles where tests may go, asking once if
 * there are no test roots. Several distinct method/path pairs are passed to MultiRouteGenerator in
 * one command. A single pair goes through a subclass dialog and then generateTestForRoute, which
 * picks a directory and calls generateTest inside a write action with formatting postponed;
 * generateTest builds the test class from a template, appends a uniquely named method, reformats
 * and selects the placeholder body.
 */
package io.ktor.ide.actions.test.route

import com.intellij.codeInsight.CodeInsightBundle
import com.intellij.codeInsight.CodeInsightUtil
import com.intellij.codeInsight.actions.ReformatCodeProcessor
import com.intellij.ide.fileTemplates.FileTemplateDescriptor
import com.intellij.ide.util.PropertiesComponent
import com.intellij.java.JavaBundle
import com.intellij.microservices.url.UrlConstants
import com.intellij.microservices.url.inlay.UrlPathInlayAction
import com.intellij.microservices.url.references.UrlPathContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.JVMElementFactories
import com.intellij.psi.JavaDirectoryService
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.impl.source.PostprocessReformattingAspect
import com.intellij.refactoring.suggested.endOffset
import com.intellij.refactoring.suggested.startOffset
import com.intellij.testIntegration.TestFramework
import com.intellij.testIntegration.TestIntegrationUtils.MethodKind
import com.intellij.testIntegration.createTest.CreateTestAction
import com.intellij.testIntegration.createTest.CreateTestUtils
import com.intellij.util.IncorrectOperationException
import icons.KtorStarterIcons
import io.ktor.ide.KtorUrlMapping
import io.ktor.ide.actions.test.KtorTestFramework
import io.ktor.ide.actions.test.TestActionsUtils
import io.ktor.initializr.intellij.KtorStarterBundle
import io.ktor.initializr.intellij.run.hasKtorLibrary
import java.awt.event.MouseEvent
import java.util.Locale
import javax.swing.Icon
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UFile
import org.jetbrains.uast.getUastParentOfType

/**
 * Subclasses only supply the dialog; generation, naming and formatting are shared here.
 */
abstract class GenerateRouteTestAction : UrlPathInlayAction {
    /**
     * Called only for a single request, with the path presentation as route and a method name such
     * as "Get".
     */
    abstract fun createTestDialog(project: Project, route: String, methodName: String): KtorRouteTestDialog

    /**
     * Key of a project-level boolean; once true, the no-test-roots question is not asked again.
     */
    private val CREATE_KTOR_TEST_IN_THE_SAME_ROOT = "create.ktor.test.in.the.same.root"
    /**
     * After insertion the editor text is searched for this exact string, and the caret selects it
     * only if it is found.
     */
    private val TODO_BODY = "TODO(\"Please write your test here\")"

    override fun getIcon(): Icon = KtorStarterIcons.Ktor

    override fun getName() = KtorStarterBundle.message("ktor.generate.route.test.action")

    /**
     * An empty scheme list passes the all check, so what decides is whether some request carries a
     * method and whether Ktor is present.
     */
    override fun isAvailable(file: PsiFile, urlPathContext: UrlPathContext): Boolean {
        return urlPathContext.schemes.all { it in UrlConstants.HTTP_SCHEMES } &&
                getMethods(urlPathContext).isNotEmpty() && hasKtorLibrary(ModuleUtilCore.findModuleForPsiElement(file))
    }

    override fun actionPerformed(file: PsiFile, editor: Editor, urlPathContext: UrlPathContext, mouseEvent: MouseEvent) {
        // With no element at the caret offset the action does nothing.
        invoke(editor, file.findElementAt(editor.caretModel.offset) ?: return, urlPathContext)
    }

    internal fun invoke(editor: Editor, element: PsiElement, urlPathContext: UrlPathContext) {
        // Elements outside any module end the action silently.
        val module = ModuleUtilCore.findModuleForPsiElement(element) ?: return
        generateTestFromUrlPathContext(editor, element, module, urlPathContext)
    }

    /**
     * Requests without a method are dropped, so an empty result means no route method is known.
     */
    private fun getMethods(urlPathContext: UrlPathContext): List<String> {
        return urlPathContext.resolveRequests.mapNotNull { it.method }
    }

    private fun generateTestFromUrlPathContext(editor: Editor, element: PsiElement, module: Module, urlPathContext: UrlPathContext) {
        val srcDir = element.containingFile.containingDirectory
        val srcPackage = JavaDirectoryService.getInstance().getPackage(srcDir)
        val propertiesComponent = PropertiesComponent.getInstance(module.project)
        val testModule = CreateTestAction.suggestModuleForTests(module.project, module)!!
        val testRootUrls = CreateTestUtils.computeTestRoots(testModule)

        // The prompt appears only if there are no test roots, no suitable root URLs and no earlier
        // consent; OK stores consent and Cancel aborts.
        if (testRootUrls.isEmpty() && CreateTestUtils.computeSuitableTestRootUrls(testModule).isEmpty() && !propertiesComponent.getBoolean(CREATE_KTOR_TEST_IN_THE_SAME_ROOT)) {
            val res = Messages.showOkCancelDialog(module.project, JavaBundle.message("dialog.message.create.test.in.the.same.source.root"),
                    JavaBundle.message("dialog.title.no.test.roots.found"), Messages.getQuestionIcon())
            if (res != Messages.OK) return
            propertiesComponent.setValue(CREATE_KTOR_TEST_IN_THE_SAME_ROOT, true)
        }

        // Requests equal in method and path collapse, so two identical GET requests for one path
        // take the single-route branch below.
        val requests = urlPathContext.resolveRequests.distinctBy { it.method to it.path }
        if (requests.size > 1) {
            val multiRouteGenerator = MultiRouteGenerator(this)
            // A missing method becomes "UNKNOWN"; others are upper-cased with the default locale.
            val mappings = requests.map { KtorUrlMapping(it.path, element, it.method?.toUpperCase(Locale.getDefault()) ?: "UNKNOWN") }
            // Short name of the enclosing class, or for top-level code the file name without
            // extension.
            val className = element
                .getUastParentOfType<UClass>()
                ?.qualifiedName
                ?.let(StringUtil::getShortName)
                ?: element.getUastParentOfType<UFile>()!!.sourcePsi.virtualFile.nameWithoutExtension
            // Name of the application extension found from the nearest UAST parent, or null when
            // there is none.
            val moduleMethodName = element.getUastParentOfType<UElement>()?.let { TestActionsUtils.findApplicationExtension(it) }?.name
            // All multi-route edits run as one command, undone as a unit.
            CommandProcessor.getInstance().executeCommand(module.project, {
                multiRouteGenerator.generateRouteTests(module, editor, mappings, className, srcPackage, moduleMethodName)
            }, CodeInsightBundle.message("intention.create.test"), this)
            return
        }

        // Having no requests at all ends the action here.
        val request = requests.singleOrNull() ?: return
        val method = request.method ?: return

        // Only the tail is lower-cased, so "GET" gives "Get" while "post" stays "post".
        val methodName = method[0].toString() + method.drop(1).toLowerCase()
        val route = request.path.presentation

        val project = module.project
        val dialog = createTestDialog(project, route, methodName)
        // Cancelling the dialog generates nothing.
        if (dialog.showAndGet()) {
            val editorProject = editor.project ?: return
            CommandProcessor.getInstance().executeCommand(editorProject, {
                // A letter followed by letters, digits or underscores; "testRoot" is used as
                // typed, while "get root works" is wrapped in backticks.
                val ktIdentifier = "[a-zA-Z]([a-zA-Z0-9_])*".toRegex()
                val testName = if (dialog.testName.matches(ktIdentifier)) dialog.testName else "`${dialog.testName}`"

                val className = element
                    .getUastParentOfType<UClass>()
                    ?.qualifiedName
                    ?.let(StringUtil::getShortName)
                    ?: element.getUastParentOfType<UFile>()!!.sourcePsi.virtualFile.nameWithoutExtension

                // For example, "Application" yields "ApplicationTest".
                val testClassName = className + "Test"
                val moduleMethodName = element.getUastParentOfType<UElement>()?.let { TestActionsUtils.findApplicationExtension(it) }?.name
                // The default package maps to "", and the same value is passed as source and
                // destination package, so the test shares the route's package.
                val srcPkg = srcPackage?.qualifiedName ?: ""
                generateTestForRoute(testClassName, testName, module, srcPkg, srcPkg, request.path.presentation, request.method
                        ?: "GET", moduleMethodName)
            }, CodeInsightBundle.message("intention.create.test"), this)
        }
    }

    private fun generateTest(testClassName: String,
                             fileTemplateDescriptor: FileTemplateDescriptor,
                             targetDirectory: PsiDirectory,
                             module: Module,
                             framework: TestFramework,
                             testName: String,
                             requestPath: String,
                             requestMethodName: String,
                             srcPackage: String,
                             dstPackage: String,
                             moduleMethodName: String?) {
        // If the template yields no class, nothing more is done.
        val targetClass = TestActionsUtils.createTestClassFromCodeTemplate(testClassName, fileTemplateDescriptor, targetDirectory, srcPackage, dstPackage, moduleMethodName) ?: return
        val file = targetClass.containingFile
        // The returned editor's document is the one the method text is inserted into.
        val editor = CodeInsightUtil.positionCursorAtLBrace(module.project, file, targetClass)

        val existingNames = targetClass.methods.map { it.name }.toHashSet()
        var methodName = testName
        var idx = 0
        // Appends a counter until the name is free: with testGet and testGet0 taken, the result is
        // testGet1.
        while (methodName in existingNames) methodName = testName + idx++

        val templateText = TestActionsUtils.createTestMethodText(framework, module.project, methodName, requestPath, requestMethodName, moduleMethodName)
        // Name of the method parsed from the template text; it is empty when there is no factory
        // or the text fails to parse.
        val prefix = try {
            JVMElementFactories.getFactory(targetClass.language, targetClass.project)?.createMethodFromText(templateText, targetClass)?.name ?: ""
        } catch (e: IncorrectOperationException) {
            ""
        }
        targetClass.methods.forEach { existingNames.add(StringUtil.decapitalize(StringUtil.trimStart(it.name, prefix))) }
        // Inserts the text, commits it and reformats the file before the placeholder search below.
        generateMethod(templateText, targetClass, editor)

        val text = editor.document.text
        // The last occurrence is taken, which skips placeholders in methods that come earlier in
        // the file.
        val bodyIndex = text.lastIndexOf(TODO_BODY)
        if (bodyIndex != -1) {
            // Selecting the placeholder lets the user type over it at once.
            editor.caretModel.currentCaret.moveToOffset(bodyIndex)
            editor.caretModel.currentCaret.setSelection(bodyIndex, bodyIndex + TODO_BODY.length)
            editor.scrollingModel.scrollToCaret(ScrollType.RELATIVE)
        }
    }

    /**
     * Inserts raw method text into the class via the editor document, then formats the result.
     */
    private fun generateMethod(templateText: String, targetClass: UClass, editor: Editor) {
        val psiTargetClass = targetClass.sourcePsi ?: return
        // One before the class end offset is its last character, the closing brace of a braced
        // body, so text lands inside the class.
        val endPosition = psiTargetClass.endOffset - 1
        editor.document.insertString(endPosition, templateText)
        // Committing syncs the PSI with the inserted text, which the reformatting works on.
        PsiDocumentManager.getInstance(psiTargetClass.project).commitDocument(editor.document)

        // The whole file is reformatted, not just the new method, and ReformatCodeProcessor then
        // runs over it again.
        CodeStyleManager.getInstance(psiTargetClass.project).reformatRange(
                psiTargetClass.containingFile,
                psiTargetClass.containingFile.startOffset,
                psiTargetClass.containingFile.endOffset
        )
        ReformatCodeProcessor(psiTargetClass.containingFile, false).run()
    }

    /**
     * Builds one test for a method and path; the package names feed both directory selection and
     * the class template.
     */
    internal fun generateTestForRoute(testClassName: String,
                                      testName: String,
                                      module: Module,
                                      srcPackage: String,
                                      dstPackage: String,
                                      requestPath: String,
                                      requestMethod: String,
                                      moduleMethodName: String?) {
        val framework = KtorTestFramework()
        // With no target directory chosen or found, no test is created.
        val targetDirectory = CreateTestUtils.selectTargetDirectory(dstPackage, module.project, module) ?: return
        // Template for a test class of the Ktor test framework.
        val fileTemplateDescriptor = MethodKind.TEST_CLASS.getFileTemplateDescriptor(framework)

        // Formatting is deferred until the block ends, and the write action is required because
        // PSI and documents change.
        PostprocessReformattingAspect.getInstance(module.project).postponeFormattingInside {
            ApplicationManager.getApplication().runWriteAction {
                generateTest(testClassName,
                        fileTemplateDescriptor,
                        targetDirectory,
                        module,
                        framework,
                        testName,
                        requestPath,
                        requestMethod,
                        srcPackage,
                        dstPackage,
                        moduleMethodName)
            }
        }
    }
}
