package io.ktor.initializr.api.json

import com.intellij.openapi.util.NlsSafe

/**
 * Option entry for a Kotlin version; the name is shown as is.
 */
data class KtorKotlinVersion(
    override val id: String,
    @NlsSafe val name: String
) : KtorSettingOption
