/*
 * Holder for three documentation texts filled by parseKtorFeatureDocumentation.
 */
package io.ktor.initializr.api.json

data class KtorFeatureDocumentation(
    val description: String,
    val usage: String,
    val options: String
)
