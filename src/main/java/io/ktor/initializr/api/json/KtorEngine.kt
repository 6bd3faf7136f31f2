/*
 * Another KtorSettingOption: an id paired with a title exempt from localization.
 */
package io.ktor.initializr.api.json

import com.intellij.openapi.util.NlsSafe

data class KtorEngine(
    override val id: String,
    @NlsSafe val title: String
) : KtorSettingOption
