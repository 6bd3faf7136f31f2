package io.ktor.initializr.api.json

/**
 * The settings chosen in the wizard, as ids of the options, that the project is generated from.
 */
data class ProjectSettings(
    val name: String,
    val website: String,
    val engine: String,
    val buildSystem: String,
    val ktorVersion: String,
    val kotlinVersion: String
)
