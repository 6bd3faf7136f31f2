/*
 * Sends a plugin list request to the IDE's plugin manager at most once a day, when a Kotlin file
 * opens in an editor whose module has the Ktor library. editorCreated skips unit-test mode,
 * editors without a file and non-.kt files, then hands off to checkForUpdates. That method runs a
 * non-blocking read action in smart mode, which expires with the project. The action builds a
 * query URL from the IDE build, plugin id and version, OS and download UUID, stores a fresh
 * timestamp, and fires the request on a pooled thread.
 */
package io.ktor.initializr.intellij.updates

import com.intellij.execution.process.ProcessIOExecutorService
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.updateSettings.impl.PluginDownloader
import com.intellij.openapi.util.JDOMUtil
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.util.io.HttpRequests
import io.ktor.initializr.intellij.options.KtorSettings
import io.ktor.initializr.intellij.run.hasKtorLibrary
import org.jdom.JDOMException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Holds the last request time in epoch milliseconds; 0 means no request was recorded yet.
 */
private const val KEY = "ktor.last.update.timestamp"

class KtorUpdateComponent : EditorFactoryListener {
    override fun editorCreated(event: EditorFactoryEvent) {
        if (ApplicationManager.getApplication().isUnitTestMode) return
        val document = event.editor.document
        val file = FileDocumentManager.getInstance().getFile(document) ?: return
        // Lowercasing also accepts ".KT". A file without an extension gives null and is skipped.
        if (file.extension?.lowercase() != "kt") return
        checkForUpdates(event, file)
    }

    private fun checkForUpdates(event: EditorFactoryEvent, currentFile: VirtualFile) {
        val properties = PropertiesComponent.getInstance()
        val lastUpdate = properties.getOrInitLong(KEY, 0)
        val project = event.editor.project ?: return
        // Check at most once a day
        if (lastUpdate == 0L || System.currentTimeMillis() - lastUpdate > TimeUnit.DAYS.toMillis(1)) {
            ReadAction.nonBlocking(Runnable {
                val file = PsiManager.getInstance(project).findFile(currentFile) ?: return@Runnable
                val module = ModuleUtilCore.findModuleForPsiElement(file)
                // Returning here leaves the timestamp unchanged, so the next Kotlin editor opened
                // in a Ktor module tries again.
                if (!hasKtorLibrary(module)) return@Runnable
                try {
                    val buildNumber = ApplicationInfo.getInstance().build.asString()
                    // The descriptor is found through a class of this plugin, so its id and
                    // version identify this plugin in the query.
                    val plugin = PluginManagerCore.getPluginDescriptorOrPlatformByClassName(KtorSettings::class.java.name)!!
                    val pluginVersion = plugin.version
                    val pluginId = plugin.pluginId.idString
                    // Only the OS part is URL-encoded, because name and version can contain
                    // spaces.
                    val os = URLEncoder.encode(SystemInfo.OS_NAME + ' ' + SystemInfo.OS_VERSION, "UTF-8")
                    val uid = PluginDownloader.getMarketplaceDownloadsUUID()
                    val url =
                        "${ApplicationInfo.getInstance().pluginManagerUrl}/plugins/list?pluginId=$pluginId&build=$buildNumber&pluginVersion=$pluginVersion&os=$os&uuid=$uid"
                    // The timestamp is stored before the request, so a failed or slow request
                    // still waits a full day before the next attempt. When another editor's task
                    // stored it since this check, that task sends the request instead.
                    synchronized(this) {
                        if (PropertiesComponent.getInstance().getOrInitLong(KEY, 0) != lastUpdate) return@Runnable
                        PropertiesComponent.getInstance().setValue(KEY, System.currentTimeMillis().toString())
                    }
                    ApplicationManager.getApplication().executeOnPooledThread(Runnable {
                        HttpRequests.request(url).connect {
                            try {
                                // The response is parsed as XML and then discarded. Malformed
                                // content is ignored, and the lambda returns null as the unused
                                // result of connect.
                                JDOMUtil.load(it.inputStream)
                            } catch (e: JDOMException) {
                            }
                            null
                        }
                    })
                } catch (e: Exception) {
                }
            }).inSmartMode(project).expireWith(project).submit(ProcessIOExecutorService.INSTANCE)
        }
    }
}
