// Local replacement for the Ktor project generator service (start.ktor.io): the settings template,
// the features of a Ktor version with their documentation, and a project archive generated from
// the request.
package stubs.servers.generator

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

private class Option(val id: String, val name: String)

private class Engine(val id: String, val name: String, val module: String, val className: String)

private class Feature(
    val id: String, val name: String, val group: String, val plugin: String, val artifact: String,
    val pkg: String, val description: String, val requires: List<String> = emptyList()
)

private val ENGINES = listOf(
    Engine("NETTY", "Netty", "netty", "Netty"), Engine("CIO", "CIO", "cio", "CIO"),
    Engine("JETTY", "Jetty", "jetty", "Jetty"), Engine("TOMCAT", "Tomcat", "tomcat", "Tomcat")
)
private val BUILD_SYSTEMS = listOf(Option("GRADLE_KTS", "Gradle Kotlin"), Option("GRADLE", "Gradle Groovy"), Option("MAVEN", "Maven"))
/**
 * The stub offers and accepts only these three Ktor versions, with the first as the default; the
 * public generator offers the currently released Ktor versions rather than a fixed list.
 */
private val KTOR_VERSIONS = listOf("2.3.12", "2.3.11", "2.2.4")
private val KOTLIN_VERSIONS = listOf("1.9.25", "1.9.24", "1.8.22")
private val CONFIGURATIONS = listOf(Option("CODE", "Code"), Option("HOCON", "HOCON file"), Option("YAML", "YAML file"))

/**
 * The stub serves a fixed catalogue of thirteen features, all reported with the same vendor; the
 * public generator lists a much larger set of plugins.
 */
private val FEATURES = listOf(
    Feature("routing", "Routing", "Routing", "Routing", "core", "routing", "Structured handling of incoming requests by path and method"),
    Feature("resources", "Resources", "Routing", "Resources", "resources", "resources", "Type-safe routes defined by classes", listOf("routing")),
    Feature("auto-head-response", "AutoHeadResponse", "Routing", "AutoHeadResponse", "auto-head-response", "plugins.autohead", "Answers HEAD requests for every GET route", listOf("routing")),
    Feature("auth", "Authentication", "Security", "Authentication", "auth", "auth", "Handles authentication and authorization of calls"),
    Feature("sessions", "Sessions", "Security", "Sessions", "sessions", "sessions", "Keeps data between requests in cookies or headers"),
    Feature("csrf", "CSRF", "Security", "CSRF", "csrf", "plugins.csrf", "Protects forms against cross-site request forgery", listOf("sessions")),
    Feature("cors", "CORS", "HTTP", "CORS", "cors", "plugins.cors.routing", "Allows cross-origin requests from the hosts configured"),
    Feature("compression", "Compression", "HTTP", "Compression", "compression", "plugins.compression", "Compresses responses with gzip or deflate"),
    Feature("default-headers", "DefaultHeaders", "HTTP", "DefaultHeaders", "default-headers", "plugins.defaultheaders", "Adds standard headers to every response"),
    Feature("content-negotiation", "ContentNegotiation", "Serialization", "ContentNegotiation", "content-negotiation", "plugins.contentnegotiation", "Converts content by the media types that client and server accept"),
    Feature("call-logging", "CallLogging", "Monitoring", "CallLogging", "call-logging", "plugins.calllogging", "Logs every call that the server handles"),
    Feature("call-id", "CallId", "Monitoring", "CallId", "call-id", "plugins.callid", "Gives each call an identifier for tracing", listOf("call-logging")),
    Feature("metrics-micrometer", "Micrometer Metrics", "Monitoring", "MicrometerMetrics", "metrics-micrometer", "metrics.micrometer", "Publishes server metrics through Micrometer")
)

/** The replacement service on a free port of 127.0.0.1; [url] is its address. */
class GeneratorServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val (type, body) = try {
            when {
                path == listOf("project", "settings") -> "application/json" to Gson().toJson(settingsTemplate()).toByteArray()
                path.size == 2 && path[0] == "features" && path[1] in KTOR_VERSIONS ->
                    "application/json" to Gson().toJson(FEATURES.map { featureJson(it, path[1]) }).toByteArray()
                path.size == 3 && path[0] == "feature" && path[2] == "documentation" ->
                    "application/json" to Gson().toJson(documentation(feature(path[1]))).toByteArray()
                path == listOf("project", "generate") && exchange.requestMethod == "POST" ->
                    "application/zip" to generate(JsonParser.parseReader(exchange.requestBody.reader()).asJsonObject)
                else -> return exchange.sendResponseHeaders(404, -1)
            }
        } catch (e: Exception) {
            return exchange.sendResponseHeaders(400, -1)
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }
}

private fun optional(options: List<Pair<String, String>>, defaultId: String) = mapOf(
    "default_id" to defaultId,
    "options" to options.map { (id, name) -> mapOf("id" to id, "name" to name) }
)

private fun settingsTemplate() = mapOf(
    "project_name" to mapOf("default" to "ktor-sample"),
    "company_website" to mapOf("default" to "example.com"),
    "engine" to optional(ENGINES.map { it.id to it.name }, "NETTY"),
    "ktor_version" to optional(KTOR_VERSIONS.map { it to it }, KTOR_VERSIONS[0]),
    "kotlin_version" to optional(KOTLIN_VERSIONS.map { it to it }, KOTLIN_VERSIONS[0]),
    "build_system" to optional(BUILD_SYSTEMS.map { it.id to it.name }, "GRADLE_KTS"),
    "configuration_in" to optional(CONFIGURATIONS.map { it.id to it.name }, "HOCON")
)

private fun feature(id: String) = FEATURES.first { it.id == id }

private fun featureJson(feature: Feature, ktorVersion: String) = mapOf(
    "xmlId" to feature.id, "name" to feature.name, "group" to feature.group, "description" to feature.description,
    "vendor" to "JetBrains", "vendorUrl" to "https://www.jetbrains.com", "version" to ktorVersion,
    "requiredFeatures" to feature.requires
)

/**
 * The documentation text is assembled here from the short description and plugin name alone,
 * whereas the public service returns written documentation for each plugin.
 */
private fun documentation(feature: Feature) = mapOf(
    "description" to "${feature.name}: ${feature.description}.",
    "usage" to "install(${feature.plugin})",
    "options" to "Configured in the block of install(${feature.plugin}) { }" +
        feature.requires.joinToString("") { "; requires ${feature(it).name}" }
)

/** The zip of the project that the request describes. */
private fun generate(request: JsonObject): ByteArray {
    val settings = request["settings"].asJsonObject
    val name = settings["name"].asString
    val group = settings["website"].asString.split('.').reversed().joinToString(".")
    val engine = ENGINES.first { it.id == settings["engine"].asString }
    val ktor = settings["ktorVersion"].asString.also { require(it in KTOR_VERSIONS) }
    val kotlin = settings["kotlinVersion"].asString.let { if (it == "LAST_KOTLIN_VERSION") KOTLIN_VERSIONS[0] else it }
    val configuration = CONFIGURATIONS.first { it.id == request["configurationOption"].asString }.id
    val features = request["features"].asJsonArray.map { feature(it.asString) }
    val samples = request["addSamples"].asBoolean

    val artifacts = listOf("core", engine.module) + features.map { it.artifact } + listOfNotNull("config-yaml".takeIf { configuration == "YAML" })
    val dependencies = artifacts.distinct().map { "io.ktor:ktor-server-$it-jvm" }
    val mainClass = "$group.ApplicationKt"
    val files = linkedMapOf<String, String>()
    when (settings["buildSystem"].asString) {
        "GRADLE_KTS" -> {
            files["settings.gradle.kts"] = "rootProject.name = \"$name\"\n"
            files["build.gradle.kts"] = """
                |plugins {
                |    kotlin("jvm") version "$kotlin"
                |    id("io.ktor.plugin") version "$ktor"
                |}
                |
                |group = "$group"
                |version = "0.0.1"
                |
                |application {
                |    mainClass.set("$mainClass")
                |}
                |
                |repositories {
                |    mavenCentral()
                |}
                |
                |dependencies {
                |${dependencies.joinToString("") { "    implementation(\"$it:$ktor\")\n" }}}
                |""".trimMargin()
        }
        "GRADLE" -> {
            files["settings.gradle"] = "rootProject.name = '$name'\n"
            files["build.gradle"] = """
                |plugins {
                |    id 'org.jetbrains.kotlin.jvm' version '$kotlin'
                |    id 'io.ktor.plugin' version '$ktor'
                |}
                |
                |group = '$group'
                |version = '0.0.1'
                |
                |application {
                |    mainClass = '$mainClass'
                |}
                |
                |repositories {
                |    mavenCentral()
                |}
                |
                |dependencies {
                |${dependencies.joinToString("") { "    implementation \"$it:$ktor\"\n" }}}
                |""".trimMargin()
        }
        "MAVEN" -> files["pom.xml"] = """
            |<project xmlns="http://maven.apache.org/POM/4.0.0">
            |    <modelVersion>4.0.0</modelVersion>
            |    <groupId>$group</groupId>
            |    <artifactId>$name</artifactId>
            |    <version>0.0.1</version>
            |    <properties>
            |        <kotlin.version>$kotlin</kotlin.version>
            |        <ktor.version>$ktor</ktor.version>
            |        <main.class>$mainClass</main.class>
            |    </properties>
            |    <dependencies>
            |${dependencies.joinToString("") { dep -> dep.split(':').let { "        <dependency><groupId>${it[0]}</groupId><artifactId>${it[1]}</artifactId><version>\${ktor.version}</version></dependency>\n" } }}    </dependencies>
            |</project>
            |""".trimMargin()
        else -> error("unknown build system")
    }

    val imports = listOf("application", "engine", engine.module, "response", "routing") + features.map { it.pkg }
    val main = if (configuration == "CODE") {
        "fun main() {\n    embeddedServer(${engine.className}, port = 8080, host = \"0.0.0.0\", module = Application::module)\n        .start(wait = true)\n}\n"
    } else {
        "fun main(args: Array<String>): Unit = EngineMain.main(args)\n"
    }
    val routes = if (samples) "    routing {\n        get(\"/\") {\n            call.respondText(\"Hello World!\")\n        }\n    }\n" else ""
    files["src/main/kotlin/${group.replace('.', '/')}/Application.kt"] = "package $group\n\n" +
        imports.distinct().joinToString("") { "import io.ktor.server.$it.*\n" } + "\n" + main + "\n" +
        "fun Application.module() {\n" + features.joinToString("") { "    install(${it.plugin})\n" } + routes + "}\n"
    when (configuration) {
        "HOCON" -> files["src/main/resources/application.conf"] =
            "ktor {\n    deployment {\n        port = 8080\n    }\n    application {\n        modules = [ $mainClass.module ]\n    }\n}\n"
        "YAML" -> files["src/main/resources/application.yaml"] =
            "ktor:\n  deployment:\n    port: 8080\n  application:\n    modules:\n      - $mainClass.module\n"
    }

    // The archive holds only the build files, Application.kt and the chosen configuration file; a
    // project from the public generator also contains further files, such as tests and a logging
    // configuration.
    val bytes = ByteArrayOutputStream()
    ZipOutputStream(bytes).use { zip ->
        files.forEach { (path, text) ->
            zip.putNextEntry(ZipEntry(path))
            zip.write(text.toByteArray())
            zip.closeEntry()
        }
    }
    return bytes.toByteArray()
}
