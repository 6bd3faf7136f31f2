package io.ktor.initializr.api.json

/**
 * A setting chosen among options; defaultId names the option proposed by default.
 */
data class OptionalSetting<T : KtorSettingOption>(
    val options: List<T>,
    val defaultId: String
) {
    /**
     * One option as shown to the user; tooltip is null when the option has none.
     */
    data class Option(
        val id: String,
        val name: String,
        val tooltip: String?
    )
}
