/*
 * Same id-plus-title shape as KtorBuildSystem, typed as a separate KtorSettingOption.
 */
package io.ktor.initializr.api.json

import com.intellij.openapi.util.NlsSafe

data class KtorConfiguration(
    override val id: String,
    @NlsSafe val title: String
) : KtorSettingOption
