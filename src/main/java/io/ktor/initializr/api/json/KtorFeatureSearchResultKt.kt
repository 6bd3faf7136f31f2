/*
 * Turns Gson JSON into KtorFeatureSearchResult values: parseKtorFeatureSearchResultList walks a
 * top-level array and hands each element to parseKtorFeatureSearchResult, which reads fixed keys
 * from a single object.
 */
@file:JvmName("KtorFeatureSearchResultKt")

package io.ktor.initializr.api.json

import com.google.gson.JsonElement

fun parseKtorFeatureSearchResult(jsonRootElement: JsonElement): KtorFeatureSearchResult {
    // create required features array from a JSON array
    val requiredFeaturesArray = jsonRootElement.asJsonObject["requiredFeatures"].asJsonArray
    // Indexing keeps the JSON order of ids, and an empty array gives an empty list.
    val requiredFeatureIds = (0 until requiredFeaturesArray.size()).map {
        requiredFeaturesArray[it].asString
    }

    // JSON key xmlId fills id and description fills shortDescription; only group has a fallback,
    // so an object without a group key gets "Default", while a missing key elsewhere makes the
    // call fail.
    return KtorFeatureSearchResult(
        id = jsonRootElement.asJsonObject["xmlId"].asString,
        name = jsonRootElement.asJsonObject["name"].asString,
        group = jsonRootElement.asJsonObject["group"]?.asString ?: "Default",
        shortDescription = jsonRootElement.asJsonObject["description"].asString,
        vendor = jsonRootElement.asJsonObject["vendor"].asString,
        vendorUrl = jsonRootElement.asJsonObject["vendorUrl"].asString,
        version = jsonRootElement.asJsonObject["version"].asString,
        requiredFeatureIds = requiredFeatureIds
    )
}

fun parseKtorFeatureSearchResultList(jsonRootElement: JsonElement): List<KtorFeatureSearchResult> {
    // The root must be a JSON array; the results follow its element order.
    val searchResultArray = jsonRootElement.asJsonArray
    return (0 until searchResultArray.size()).map {
        parseKtorFeatureSearchResult(searchResultArray[it])
    }
}
