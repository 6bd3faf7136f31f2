/*
 * Holds the parsed project settings: two free-text fields with defaults and five option lists,
 * each with its own default id.
 */
package io.ktor.initializr.api.json

data class ProjectSettingsTemplate(
    val name: TextSetting,
    val companyWebsite: TextSetting,
    val engine: OptionalSetting<KtorEngine>,
    val ktorVersion: OptionalSetting<KtorVersion>,
    val kotlinVersion: OptionalSetting<KtorKotlinVersion>,
    val buildSystem: OptionalSetting<KtorBuildSystem>,
    val configuration: OptionalSetting<KtorConfiguration>,
)
