/*
 * Builds a KtorFeatureDocumentation by reading three string fields from one JSON object.
 */
@file:JvmName("KtorFeatureDocumentationKt")

package io.ktor.initializr.api.json

import com.google.gson.JsonElement

/**
 * The root must be a JSON object with all three keys, since a missing key makes asString fail.
 */
fun parseKtorFeatureDocumentation(jsonRootElement: JsonElement): KtorFeatureDocumentation =
    KtorFeatureDocumentation(
        description = jsonRootElement.asJsonObject["description"].asString,
        usage = jsonRootElement.asJsonObject["usage"].asString,
        options = jsonRootElement.asJsonObject["options"].asString,
    )
