/*
 * Tests the update check that runs when an editor opens. The editorFactoryListener extension
 * receives editorCreated, and a local marketplace server records each request. KEY holds the time
 * of the last check in PropertiesComponent. setUp points the plugin host at the server, turns
 * unit-test mode off and resets the time to 0. open waits on the I/O executor so assertions see
 * the stored time.
 */
package io.ktor.initializr.intellij.updates

import com.intellij.execution.process.ProcessIOExecutorService
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import example.Sample
import example.SampleProject
import org.jetbrains.uast.UFile
import org.junit.After
import org.junit.Before
import org.junit.Test
import stubs.servers.marketplace.MarketplaceServer
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Stored as a string of epoch milliseconds.
 */
private const val KEY = "ktor.last.update.timestamp"

class KtorUpdateComponentTest {
    /**
     * A fresh server for each test, closed in tearDown.
     */
    private val server = MarketplaceServer()
    private val sample = Sample()
    private val listener = PluginManagerCore.extensionsOf<EditorFactoryListener>("editorFactoryListener").single()
    private val properties = PropertiesComponent.getInstance()

    @Before
    fun setUp() {
        System.setProperty("idea.plugins.host", server.url)
        // Requests are expected outside unit-test mode; the third test switches it on to check
        // that none is sent.
        ApplicationManager.getApplication().isUnitTestMode = false
        // A time of 0 makes the first open due for a check.
        properties.setValue(KEY, "0")
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("idea.plugins.host")
    }

    private fun open(project: Project, file: VirtualFile) {
        listener.editorCreated(EditorFactoryEvent(Editor(project, Document(file))))
        // The read action runs on the one I/O thread, in order: once this no-op ran, it ended and
        // has stored the time before starting any request.
        ProcessIOExecutorService.INSTANCE.submit {}.get(5, TimeUnit.SECONDS)
    }

    /**
     * Reads the stored time as a long, 0 when absent.
     */
    private val storedTime get() = properties.getOrInitLong(KEY, 0)

    @Test
    fun `opening a Kotlin file of a Ktor module asks the marketplace once and stores the time`() {
        val before = System.currentTimeMillis()
        open(sample.project, sample.file.sourcePsi.virtualFile)
        // Waits for one request to arrive.
        assertTrue(server.await(1))
        val descriptor = PluginManagerCore.descriptor
        assertEquals(
            listOf(mapOf(
                "pluginId" to descriptor.pluginId.idString, "build" to "IC-241.1", "pluginVersion" to descriptor.version,
                "os" to SystemInfo.OS_NAME + ' ' + SystemInfo.OS_VERSION, "uuid" to server.requests.single()["uuid"]
            )),
            server.requests
        )
        // The stored time falls between the test's start and now.
        assertTrue(storedTime in before..System.currentTimeMillis())
    }

    @Test
    fun `no second request within a day, a new one after it, also for an upper-case KT file`() {
        val hourAgo = (System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)).toString()
        // An hour ago is within a day, so the open sends nothing and leaves the time unchanged.
        properties.setValue(KEY, hourAgo)
        open(sample.project, sample.file.sourcePsi.virtualFile)
        assertEquals(hourAgo, storedTime.toString())
        // 25 hours ago is past a day, so the next open checks again.
        properties.setValue(KEY, (System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)).toString())
        open(sample.project, UFile.build(sample.module, "com.example", "Routes.KT", emptyList()).sourcePsi.virtualFile)
        // Routes.KT counts as Kotlin despite the upper-case extension, and the new time is less
        // than 5 seconds old.
        assertTrue(server.await(1) && System.currentTimeMillis() - storedTime < 5000)
    }

    @Test
    fun `no request in unit-test mode, for a file that is not Kotlin, or in a module without the library`() {
        ApplicationManager.getApplication().isUnitTestMode = true
        open(sample.project, sample.file.sourcePsi.virtualFile)
        ApplicationManager.getApplication().isUnitTestMode = false
        val notes = sample.module.sourceRoot.findOrCreateChild("notes.txt", false)
        // Registering the text file gives it a PsiFile the listener can find, though it is not
        // Kotlin.
        PsiManager.getInstance(sample.project).register(PsiFile(sample.project, notes))
        open(sample.project, notes)
        // A module without the Ktor library, in a project of its own.
        val plain = SampleProject(ktor = false)
        open(plain.project, UFile.build(plain.module, "com.example", "Main.kt", emptyList()).sourcePsi.virtualFile)
        // The time is still 0 after all three opens, so none of them recorded a check.
        assertEquals(0, storedTime)
    }
}
