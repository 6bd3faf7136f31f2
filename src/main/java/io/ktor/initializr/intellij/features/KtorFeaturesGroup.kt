/*
 * Holds a named group of feature search results shown together.
 */
package io.ktor.initializr.intellij.features

import io.ktor.initializr.api.json.KtorFeatureSearchResult

class KtorFeaturesGroup(val name: String, val elements: MutableList<KtorFeatureSearchResult>)
