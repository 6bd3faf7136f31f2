/*
 * Points the plugins host property at a local MarketplaceServer and switches off unit test mode.
 * It then feeds the single registered EditorFactoryListener editor-created events: twice for
 * Application.kt, then once for a plain text file. Finally it prints every request the server
 * recorded.
 */
package example

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import stubs.servers.marketplace.MarketplaceServer

/**
 * The daily update check: opens editors on Application.kt twice and on notes.txt, then prints the
 * requests that the marketplace replacement received.
 */
fun runUpdates(sample: Sample) {
    println("== Update check")
    // use closes the server when the block ends, also when it throws.
    MarketplaceServer().use { server ->
        System.setProperty("idea.plugins.host", server.url)
        // Switched off before the first editor opens and not restored afterwards.
        ApplicationManager.getApplication().isUnitTestMode = false
        val listener = PluginManagerCore.extensionsOf<EditorFactoryListener>("editorFactoryListener").single()
        val open = { file: VirtualFile -> listener.editorCreated(EditorFactoryEvent(Editor(sample.project, Document(file)))) }
        val application = sample.file.sourcePsi.virtualFile
        open(application)
        // Waits on the server with 1 between the two opens of Application.kt, so the second open
        // happens after the first check has reached it.
        server.await(1)
        open(application)
        val notes = sample.module.sourceRoot.findOrCreateChild("notes.txt", false)
        // notes.txt gets a PSI file registered with PsiManager, as Application.kt has.
        PsiManager.getInstance(sample.project).register(PsiFile(sample.project, notes))
        open(notes)
        // Tells how many of the three opens led to a request.
        println("requests received: ${server.requests.size}")
        server.requests.forEach { println("/plugins/list $it") }
    }
}
