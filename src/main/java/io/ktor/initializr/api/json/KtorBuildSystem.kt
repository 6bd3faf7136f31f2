/*
 * Value type pairing a KtorSettingOption id with a non-localized display title.
 */
package io.ktor.initializr.api.json

import com.intellij.openapi.util.NlsSafe

data class KtorBuildSystem(
    override val id: String,
    @NlsSafe val title: String
) : KtorSettingOption
