/*
 * Looks up localized wizard messages by key in the messages.KtorStarterBundle resource bundle,
 * filling in the given parameters.
 */
package io.ktor.initializr.intellij

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.KtorStarterBundle"

object KtorStarterBundle : DynamicBundle(BUNDLE) {
    @JvmStatic
    fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
        getMessage(key, *params)
}
