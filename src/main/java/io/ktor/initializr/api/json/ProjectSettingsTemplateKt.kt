/*
 * Turns a JSON description of project settings into a ProjectSettingsTemplate. The entry function
 * takes seven named sub-objects from the root. It reads the two text fields from their default
 * string and sends each option list through one generic parser. That parser reads every entry into
 * a plain OptionalSetting.Option and passes each one to a caller-supplied converter that builds
 * the typed option.
 */
@file:JvmName("ProjectSettingsTemplateKt")

package io.ktor.initializr.api.json

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Each key must be present and hold an object, because asJsonObject is called on whatever Gson
 * returns; the configuration setting is read from the configuration_in key.
 */
fun parseProjectSettingsTemplate(jsonRootElement: JsonElement): ProjectSettingsTemplate {
    val projectName = jsonRootElement.asJsonObject["project_name"].asJsonObject
    val companyWebsite = jsonRootElement.asJsonObject["company_website"].asJsonObject
    val engine = jsonRootElement.asJsonObject["engine"].asJsonObject
    val ktorVersion = jsonRootElement.asJsonObject["ktor_version"].asJsonObject
    val kotlinVersion = jsonRootElement.asJsonObject["kotlin_version"].asJsonObject
    val buildSystem = jsonRootElement.asJsonObject["build_system"].asJsonObject
    val configuration = jsonRootElement.asJsonObject["configuration_in"].asJsonObject

    return ProjectSettingsTemplate(
        name = parseTextSetting(projectName),
        companyWebsite = parseTextSetting(companyWebsite),
        engine = parseOptionalSetting(engine) { it.toKtorEngine() },
        ktorVersion = parseOptionalSetting(ktorVersion) { it.toKtorVersion() },
        kotlinVersion = parseOptionalSetting(kotlinVersion) { it.toKotlinVersion() },
        buildSystem = parseOptionalSetting(buildSystem) { it.toKtorBuildSystem() },
        configuration = parseOptionalSetting(configuration) { it.toKtorConfiguration() },
    )
}

private fun parseTextSetting(jsonObject: JsonObject): TextSetting {
    return TextSetting(default = jsonObject["default"].asString)
}

private fun <T : KtorSettingOption> parseOptionalSetting(
    jsonObject: JsonObject,
    parseType: (OptionalSetting.Option) -> T
): OptionalSetting<T> {
    val optionsArray = jsonObject["options"].asJsonArray
    // Walking by index keeps the JSON array order, so the options come out in that same order.
    val options = (0 until optionsArray.size()).map { parseOption(optionsArray[it].asJsonObject) }
    val defaultId = jsonObject["default_id"].asString

    return OptionalSetting(
        options = options.map { parseType(it) },
        defaultId = defaultId,
    )
}

/**
 * Only tooltip may be left out, and a missing key gives a null tooltip; id and name are always
 * read.
 */
private fun parseOption(jsonObject: JsonObject): OptionalSetting.Option {
    return OptionalSetting.Option(
        id = jsonObject["id"].asString,
        name = jsonObject["name"].asString,
        tooltip = jsonObject["tooltip"]?.asString,
    )
}

fun OptionalSetting.Option.toKtorVersion(): KtorVersion = KtorVersion(
    id = id,
    name = name,
)

fun OptionalSetting.Option.toKotlinVersion(): KtorKotlinVersion = KtorKotlinVersion(
    id = id,
    name = name,
)

/**
 * Engine, build system and configuration store the option name as title; none of the converters
 * keep the tooltip.
 */
fun OptionalSetting.Option.toKtorEngine(): KtorEngine = KtorEngine(
    id = id,
    title = name,
)

fun OptionalSetting.Option.toKtorBuildSystem(): KtorBuildSystem = KtorBuildSystem(
    id = id,
    title = name,
)

fun OptionalSetting.Option.toKtorConfiguration(): KtorConfiguration = KtorConfiguration(
    id = id,
    title = name,
)

/**
 * Returns the first option whose id equals defaultId; for example, options a and b with default b
 * give b, and when nothing matches, the !! throws.
 */
fun <T : KtorSettingOption> OptionalSetting<T>.defaultOption(): T =
    options.find { it.id == defaultId }!!
