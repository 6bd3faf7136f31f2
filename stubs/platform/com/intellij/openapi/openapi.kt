// Stand-in for the IDE platform API (com.intellij.openapi): only what the plug-in, the example and
// the tests call.
package com.intellij.openapi

interface Disposable {
    fun dispose()
}
