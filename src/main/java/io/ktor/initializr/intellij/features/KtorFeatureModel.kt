package io.ktor.initializr.intellij.features

import io.ktor.initializr.api.KtorGeneratorWebAPI
import io.ktor.initializr.api.json.KtorFeatureDocumentation
import io.ktor.initializr.api.json.KtorFeatureSearchResult

/**
 * The state of one feature in the features step. Selecting it also selects the features that it
 * requires; unselecting it leaves them selected.
 */
class KtorFeatureModel private constructor(
    val feature: KtorFeatureSearchResult,
    private val features: List<KtorFeatureSearchResult>,
    private val api: KtorGeneratorWebAPI,
    private val factory: Factory
) {
    /**
     * Listeners stay for the life of the model; nothing removes them.
     */
    private val selectListeners = mutableListOf<() -> Unit>()
    private val unselectListeners = mutableListOf<() -> Unit>()

    var selected = false
        set(value) {
            // A value equal to the current one does nothing, so listeners run once per real
            // change.
            if (field == value) return
            // Set before the required features, so a requirement cycle stops here.
            field = value
            if (value) {
                // This feature's listeners run before its requirements are selected.
                selectListeners.forEach { it() }
                // The requirement's model comes from the shared factory, so every row of that
                // feature sees the change.
                requiredFeatures.forEach { factory.findOrCreate(it, features, api).selected = true }
            } else {
                unselectListeners.forEach { it() }
            }
        }

    /**
     * The required features that the service lists for this Ktor version, in the order required.
     */
    val requiredFeatures: List<KtorFeatureSearchResult>
        get() = feature.requiredFeatureIds.mapNotNull { id -> features.find { it.id == id } }

    /**
     * Loaded from the service on first use; throws IOException when it is unreachable.
     */
    val documentation: KtorFeatureDocumentation by lazy { api.getFeatureDocumentation(feature.id) }

    fun onSelect(listener: () -> Unit) {
        selectListeners += listener
    }

    fun onUnselect(listener: () -> Unit) {
        unselectListeners += listener
    }

    /**
     * One model per feature id, so every row and page of a feature shares its selection.
     */
    class Factory {
        /**
         * Keyed by feature id; for an id, the feature and list from the first call are kept, and
         * later ones are ignored.
         */
        private val models = HashMap<String, KtorFeatureModel>()

        fun findOrCreate(
            feature: KtorFeatureSearchResult,
            features: List<KtorFeatureSearchResult>,
            api: KtorGeneratorWebAPI
        ): KtorFeatureModel = models.getOrPut(feature.id) { KtorFeatureModel(feature, features, api, this) }
    }
}
