package io.ktor.initializr.intellij.options

/**
 * The Ktor plug-in's settings; its class identifies the plug-in to the IDE.
 */
class KtorSettings
