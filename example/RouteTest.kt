package example

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.microservices.url.inlay.UrlPathInlayHintsProviderSemElement
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.Messages
import com.intellij.semantic.SemContributor
import com.intellij.semantic.SemRegistrar
import io.ktor.ide.actions.test.KtorMultiRouteTestDialog
import io.ktor.ide.actions.test.route.KtorRouteTestDialog
import java.awt.event.MouseEvent
import javax.swing.JPanel

/**
 * Takes the inlay of get("/{id}") from the registered SEM contributor and runs its registered
 * action the way a click would, answering the dialogs as a user keeping the proposals; then runs it
 * on a context with two requests. Prints the questions and the test file after each run.
 */
fun runRouteTest(sample: Sample) {
    println("== Route test")
    val registrar = SemRegistrar()
    PluginManagerCore.extensionsOf<SemContributor>("semContributor").forEach { it.registerSemProviders(registrar, sample.project) }
    val string = sample.idRoute.valueArguments[0].sourcePsi!!
    // single() fails unless the path string carries exactly one inlay.
    val inlay = registrar.getSemElements(UrlPathInlayHintsProviderSemElement.INLAY_HINT_SEM_KEY, string).single()
    val action = inlay.actions.single()
    val file = sample.file.sourcePsi
    println("inlay action: ${action.getName()}, available: ${action.isAvailable(file, inlay.urlPathContext)}")

    // Every dialog is answered OK, so the proposed names and selections are kept.
    Messages.answer = { question ->
        when (question) {
            is KtorRouteTestDialog -> println("dialog '${question.title}' proposes ${question.testName}")
            is KtorMultiRouteTestDialog -> println("dialog lists " + question.selectedUrls.joinToString { "${it.method} ${it.url} as ${it.testName}" })
            else -> println("asked: $question")
        }
        Messages.OK
    }
    // The caret is one past the string's start, inside the literal after its opening quote.
    val editor = Editor(sample.project, Document(file.virtualFile)).apply { caretModel.currentCaret.moveToOffset(string.textRange.startOffset + 1) }
    val click = MouseEvent(JPanel(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false)
    // This is a lambda so the file is searched again after each run; single() fails if there is no
    // match or more than one.
    val testFile = { sample.module.testSourceRoot!!.walk().single { it.name == "ApplicationTest.kt" } }

    action.actionPerformed(file, editor, inlay.urlPathContext, click)
    println("-- ${testFile().path}\n${testFile().content}")

    // With POST added, the context holds two requests, so the multi-route dialog is the one asked.
    action.actionPerformed(file, editor, inlay.urlPathContext.withMethod("POST"), click)
    println("-- ${testFile().path} after the run on GET and POST\n${testFile().content}")
    // The printing answer is replaced so later dialogs are still answered OK.
    Messages.answer = { Messages.OK }
}
