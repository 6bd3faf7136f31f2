// Stand-in for the IDE platform API (com.intellij.microservices.url.parameters).
package com.intellij.microservices.url.parameters

/** Finds the usages of a path variable; the stand-in's searches need nothing of it. */
class DefaultPathVariableUsagesProvider
