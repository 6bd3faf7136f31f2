package io.ktor.initializr.api.json

import com.intellij.openapi.util.NlsSafe

/**
 * Option entry for a Ktor version; the name is shown as is.
 */
data class KtorVersion(
    override val id: String,
    @NlsSafe val name: String
) : KtorSettingOption
