/*
 * One feature entry from a search; only the vendor fields can be reassigned after construction.
 */
package io.ktor.initializr.api.json

data class KtorFeatureSearchResult(
    val id: String,
    val name: String,
    val group: String,
    val shortDescription: String,
    var vendor: String,
    var vendorUrl: String,
    val version: String,
    val requiredFeatureIds: List<String> = emptyList(),
)
