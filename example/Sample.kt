/*
 * Builds a Ktor project in memory from hand-made PSI and UAST nodes, giving the plug-in's
 * providers code to resolve against. The type constants stand for library classes; str, lambda and
 * body wrap expressions. SampleProject turns a call name, receiver type and arguments into a
 * UCallExpression that resolves to a made-up library extension method, or to null when the
 * receiver is null. Sample wires these into one Application.kt and keeps handles on nodes that are
 * also placed in the file, so the runs query the same node instances the providers see.
 */
package example

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiParameter
import com.intellij.psi.PsiType
import com.intellij.psi.impl.source.PsiClassReferenceType
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.UArrayAccessExpression
import org.jetbrains.uast.UBlockExpression
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UFile
import org.jetbrains.uast.ULambdaExpression
import org.jetbrains.uast.ULiteralExpression
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.UParameter
import org.jetbrains.uast.UQualifiedReferenceExpression
import org.jetbrains.uast.USimpleNameReferenceExpression

/**
 * Class types named by fully qualified name; only APPLICATION, ROUTE and ROUTING become library
 * classes of the module.
 */
val STRING = PsiClassType("java.lang.String")
val APPLICATION = PsiClassType("io.ktor.server.application.Application")
val ROUTE = PsiClassType("io.ktor.server.routing.Route")
val ROUTING = PsiClassType("io.ktor.server.routing.Routing", listOf(ROUTE))
val HTTP_CLIENT = PsiClassType("io.ktor.client.HttpClient")
val TEST_ENGINE = PsiClassType("io.ktor.server.testing.TestApplicationEngine")
val PARAMETERS = PsiClassType("io.ktor.http.Parameters")
/**
 * Lambda parameters of the library functions are typed as Function1.
 */
val BLOCK = PsiClassType("kotlin.jvm.functions.Function1")

fun str(value: String) = ULiteralExpression(value)
fun lambda(vararg body: UExpression) = ULambdaExpression(body.toList())
fun body(vararg expressions: UExpression) = UBlockExpression(expressions.toList())

/** A project with one module; `ktor` gives the module the Ktor library's classes. */
open class SampleProject(ktor: Boolean = true) {
    val project = Project("sample")
    val module = Module("app", project).apply {
        // Registered by canonical text, and only when ktor is true.
        if (ktor) libraryClasses += listOf(APPLICATION, ROUTE, ROUTING).map { it.canonicalText }
    }

    /** A library extension function: the receiver is parameter 0, as in compiled Kotlin. */
    fun libraryFunction(name: String, receiver: PsiType, vararg parameters: Pair<String, PsiType>) =
        PsiMethod(project, name, (listOf("\$receiver" to receiver) + parameters).map { PsiParameter(it.first, it.second) }.toTypedArray(), isExtension = true)

    /** A call of a library function on a receiver of the given type. */
    fun call(name: String, receiver: PsiType?, parameters: List<Pair<String, PsiType>>, vararg args: UExpression, typeArguments: List<PsiType> = emptyList()) =
        receiver?.let { libraryFunction(name, it, *parameters.toTypedArray()) }.let { method ->
            UCallExpression(name, receiver, args.toList(), typeArguments, { method })
        }

    /** A Ktor routing call such as get("/x") { }, route("/x") { } or post { }. */
    fun route(name: String, receiver: PsiType, path: String?, vararg body: UExpression, typeArguments: List<PsiType> = emptyList()) =
        call(name, receiver, listOfNotNull("path" to STRING, "body" to BLOCK).drop(if (path == null) 1 else 0), *listOfNotNull(path?.let(::str), lambda(*body)).toTypedArray(), typeArguments = typeArguments)
}

/**
 * The example's project: a Ktor module with one file, Application.kt, standing for
 *
 *     fun Application.module() { routing { get("/") { }; route("/users") { get("/{id}") { call.parameters["id"] }; post { } }; health(); get<ListLoc> { } } }
 *     fun Route.health() { get("/health") { } }
 *     fun useClient(client: HttpClient) { client.get("/users/42") }
 *     fun TestApplicationEngine.check() { handleRequest(HttpMethod.Get, "/users/42") }
 *     @Location("/list/{page}") class ListLoc
 */
class Sample : SampleProject() {
    /**
     * An extension on Route whose receiver is the parameter $this. It is placed in the file and
     * also resolved from the health() call in routing through its javaPsi, so that call leads to
     * this same method.
     */
    val health = UMethod("health", listOf(UParameter("\$this", ROUTE)), body(route("get", ROUTE, "/health")), isExtension = true)
    /**
     * Kept as its own field so it is both the index of call.parameters["id"] and a literal the
     * runs query directly.
     */
    val idParameter = str("id")
    /**
     * get("/{id}") whose body is call.parameters["id"]; the name parameters carries the PARAMETERS
     * type.
     */
    val idRoute = route("get", ROUTE, "/{id}", UArrayAccessExpression(
        UQualifiedReferenceExpression(USimpleNameReferenceExpression("call"), USimpleNameReferenceExpression("parameters", PARAMETERS)),
        listOf(idParameter)
    ))
    /**
     * route("/users") on a ROUTING receiver, nesting idRoute and a path-less post. With a null
     * path, route drops the "path" parameter and the path argument, so post's only argument is its
     * lambda, matched to "body".
     */
    val usersRoute = route("route", ROUTING, "/users", idRoute, route("post", ROUTE, null))
    val locationPath = str("/list/{page}")
    /**
     * ListLoc carries a Location annotation whose path attribute is the locationPath literal;
     * get<ListLoc> in routing points here through its type argument.
     */
    val listLoc = UClass("ListLoc", annotations = listOf(UAnnotation("io.ktor.locations.Location", listOf("path" to locationPath))))
    /**
     * client.get("/users/42"): libraryFunction puts $receiver of type HttpClient before urlString
     * and block.
     */
    val clientCall = call("get", HTTP_CLIENT, listOf("urlString" to STRING, "block" to BLOCK), str("/users/42"))
    /**
     * handleRequest(HttpMethod.Get, "/users/42"): the method is a qualified reference and the URI
     * is argument 1.
     */
    val testCall = call("handleRequest", TEST_ENGINE, listOf("method" to STRING, "uri" to STRING, "setup" to BLOCK),
        UQualifiedReferenceExpression(USimpleNameReferenceExpression("HttpMethod"), USimpleNameReferenceExpression("Get")), str("/users/42"))
    /**
     * routing { } on Application; its lambda holds the top-level routes in this order.
     */
    val routing = call("routing", APPLICATION, listOf("configuration" to BLOCK), lambda(
        route("get", ROUTING, "/"),
        usersRoute,
        UCallExpression("health", ROUTING, resolved = { health.javaPsi }),
        route("get", ROUTING, null, typeArguments = listOf(PsiClassReferenceType("com.example.ListLoc") { listLoc.javaPsi }))
    ))
    /**
     * Application.kt in package com.example holds module, health, useClient, check and ListLoc;
     * module and check are extensions through their $this parameter.
     */
    val file: UFile = UFile.build(module, "com.example", "Application.kt", listOf(
        UMethod("module", listOf(UParameter("\$this", APPLICATION)), body(routing), isExtension = true),
        health,
        UMethod("useClient", listOf(UParameter("client", HTTP_CLIENT)), body(UQualifiedReferenceExpression(USimpleNameReferenceExpression("client", HTTP_CLIENT), clientCall))),
        UMethod("check", listOf(UParameter("\$this", TEST_ENGINE)), body(testCall), isExtension = true),
        listLoc
    ))
}
