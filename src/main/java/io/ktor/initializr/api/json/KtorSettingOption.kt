package io.ktor.initializr.api.json

/**
 * An option of a project setting, matched by its id.
 */
interface KtorSettingOption {
    /**
     * This id is what ProjectSettings stores for a chosen option.
     */
    val id: String
}
