/*
 * Holds the names used to recognise Ktor routing code and calls that carry URLs. Routing function
 * names are split into intermediate ones that open a nested scope and final ones that handle
 * requests. Class names are listed for both routing package prefixes, and the parameter names tell
 * which argument holds a full URL or a path.
 */
package io.ktor.ide

const val METHOD = "method"

const val HANDLE = "handle"

val INTERMEDIATE_ROUTING_METHODS = listOf("route", "param", "location", METHOD)

/**
 * Only these two add a path segment, which is why "param" and METHOD are left out of this list.
 */
val INTERMEDIATE_ROUTE_DEFINING_ROUTING_METHODS = listOf("route", "location")

val FINAL_ROUTING_METHODS = listOf("get", "post", "put", "head", "patch", "delete", "options", HANDLE)
val HANDLE_REQUEST_METHOD = "handleRequest"
/**
 * Removing "handle" leaves the seven HTTP verb functions, so ALL_ROUTE_DEFINING_ROUTING_METHODS
 * below holds nine names.
 */
val FINAL_ROUTE_DEFINING_ROUTING_METHODS = FINAL_ROUTING_METHODS - "handle"

val ALL_ROUTING_METHODS = INTERMEDIATE_ROUTING_METHODS + FINAL_ROUTING_METHODS
val ALL_ROUTE_DEFINING_ROUTING_METHODS = INTERMEDIATE_ROUTE_DEFINING_ROUTING_METHODS + FINAL_ROUTE_DEFINING_ROUTING_METHODS

val ROUTING_PACKAGES = listOf("io.ktor.routing", "io.ktor.server.routing")
/**
 * Each package prefix yields one class name, so "io.ktor.server.routing" gives
 * "io.ktor.server.routing.Route".
 */
val ROUTE_CLASSES = ROUTING_PACKAGES.map { "$it.Route" }
val ROUTING_CLASSES = ROUTING_PACKAGES.map { "$it.Routing" }
val APPLICATION_CLASSES = listOf("io.ktor.application.Application", "io.ktor.server.application.Application")
const val ROUTING_METHOD = "routing"

const val KTOR_HTTP_CLIENT = "io.ktor.client.HttpClient"
const val KTOR_TEST_APPLICATION_ENGINE = "io.ktor.server.testing.TestApplicationEngine"
const val KTOR_CALL_PARAMETERS_CLASS = "io.ktor.http.Parameters"
/**
 * Read together with KTOR_CALL_PARAMETERS_CLASS to match lookups on call parameters.
 */
const val KTOR_CALL_PARAMETERS_GET = "get"

// This is parameter name in Ktor client engines
const val FULL_URL_PARAM = "urlString"
// This is parameter name in TestApplicationEngine
const val PATH_PARAM = "path"

/**
 * Names the Location annotation and the attribute that holds its path.
 */
const val LOCATION_ANNOTATION_FQNAME = "io.ktor.locations.Location"
const val LOCATION_PATH_PARAM = "path"
