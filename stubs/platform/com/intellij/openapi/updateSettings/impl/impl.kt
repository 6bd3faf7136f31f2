// Stand-in for the IDE platform API (com.intellij.openapi.updateSettings.impl): the marketplace
// UUID of this installation, made once per run.
package com.intellij.openapi.updateSettings.impl

import java.util.UUID

object PluginDownloader {
    private val uuid by lazy { UUID.randomUUID().toString() }

    @JvmStatic
    fun getMarketplaceDownloadsUUID(): String = uuid
}
