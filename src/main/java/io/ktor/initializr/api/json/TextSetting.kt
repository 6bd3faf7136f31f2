package io.ktor.initializr.api.json

/**
 * A free text setting with the text proposed by default.
 */
data class TextSetting(
    val default: String
)
