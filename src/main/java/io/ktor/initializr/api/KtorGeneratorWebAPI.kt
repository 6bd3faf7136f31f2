/*
 * An HTTP client over java.net.URL for the project generator service. The GET calls parse JSON
 * with the json package's parsers; generateProject posts the settings as JSON and returns the raw
 * archive bytes. The base URL is read again on every call, so setting the property between calls
 * sends later requests elsewhere.
 */
package io.ktor.initializr.api

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import io.ktor.initializr.api.json.KtorFeatureDocumentation
import io.ktor.initializr.api.json.KtorFeatureSearchResult
import io.ktor.initializr.api.json.ProjectSettings
import io.ktor.initializr.api.json.ProjectSettingsTemplate
import io.ktor.initializr.api.json.parseKtorFeatureDocumentation
import io.ktor.initializr.api.json.parseKtorFeatureSearchResultList
import io.ktor.initializr.api.json.parseProjectSettingsTemplate
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Client of the project generator service, at the address of the system property URL_PROPERTY
 * (read on every call), by default the public service. Every call throws IOException when the
 * service can't be reached or answers with an error.
 */
class KtorGeneratorWebAPI {
    private val baseUrl: String get() = System.getProperty(URL_PROPERTY, DEFAULT_URL).trimEnd('/')

    val settingsTemplate: ProjectSettingsTemplate
        @Throws(IOException::class)
        get() = parseProjectSettingsTemplate(getJson("/project/settings"))

    @Throws(IOException::class)
    fun getFeatures(ktorVersion: String): List<KtorFeatureSearchResult> =
        parseKtorFeatureSearchResultList(getJson("/features/${encode(ktorVersion)}"))

    @Throws(IOException::class)
    fun getFeatureDocumentation(featureId: String): KtorFeatureDocumentation =
        parseKtorFeatureDocumentation(getJson("/feature/${encode(featureId)}/documentation"))

    /**
     * The zip archive of the project generated from the settings and the chosen features.
     */
    @Throws(IOException::class)
    fun generateProject(
        settings: ProjectSettings,
        featureIds: List<String>,
        configurationOption: String,
        addSamples: Boolean
    ): ByteArray {
        // The body is one JSON object with the keys settings, features, configurationOption and
        // addSamples; Gson serialises ProjectSettings by reflection over its fields.
        val request = Gson().toJson(
            mapOf(
                "settings" to settings,
                "features" to featureIds,
                "configurationOption" to configurationOption,
                "addSamples" to addSamples
            )
        )
        val connection = URL("$baseUrl/project/generate").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // Written as UTF-8, the default of Kotlin's toByteArray.
        connection.outputStream.use { it.write(request.toByteArray()) }
        // Reading the response sends the request; HttpURLConnection throws IOException here on an
        // error status. The whole archive is held in memory.
        return connection.inputStream.use { it.readBytes() }
    }

    /**
     * openStream throws IOException on an error status too, before any parsing; Kotlin's reader()
     * decodes the body as UTF-8.
     */
    private fun getJson(path: String): JsonElement =
        URL(baseUrl + path).openStream().reader().use { JsonParser.parseReader(it) }

    /**
     * URLEncoder writes spaces as '+', which a path keeps literally, so they become %20: "2.3
     * beta" gives "2.3%20beta". A literal '+' is already encoded as %2B and is left alone.
     */
    private fun encode(segment: String) = URLEncoder.encode(segment, Charsets.UTF_8).replace("+", "%20")

    companion object {
        // The example's wizard sets this to its local GeneratorServer's URL before any call.
        const val URL_PROPERTY = "ktor.generator.url"
        const val DEFAULT_URL = "https://start.ktor.io"
    }
}
