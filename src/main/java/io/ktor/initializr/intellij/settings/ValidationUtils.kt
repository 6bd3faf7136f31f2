/*
 * Checks a dotted text field value and returns a localized error message for the first failed
 * check, or null when all pass. The checks run in order: allowed characters only, no leading or
 * trailing dot, no double dots, then every dot-separated segment must start with a Latin letter or
 * underscore.
 */
package io.ktor.initializr.intellij.settings

import com.intellij.ide.starters.shared.TextValidationFunction
import io.ktor.initializr.intellij.KtorStarterBundle

private val websiteAllowedSymbols = """[a-zA-Z\d_.]*""".toPattern()
private val websiteSegmentAllowedSymbols = """[a-zA-Z_].*""".toPattern()
val CHECK_WEBSITE_FORMAT = TextValidationFunction { fieldText ->
    val website = fieldText.orEmpty()
    // Example: "com.1abc" passes the first three checks, then the segment "1abc" is reported here
    // because it starts with a digit.
    val wrongSegment = website.split("\\.".toRegex())
        .firstOrNull { !websiteSegmentAllowedSymbols.matcher(it).matches() }
    when {
        !websiteAllowedSymbols.matcher(website).matches() ->
            KtorStarterBundle.message("ktor.message.only.latin.characters.digits.dots.and.underscores.are.allowed.here")
        website.startsWith('.') || website.endsWith('.') ->
            KtorStarterBundle.message("ktor.message.must.not.start.or.end.with.dot")
        website.contains("..") -> KtorStarterBundle.message("ktor.message.must.not.contain.double.dots")
        wrongSegment != null ->
            KtorStarterBundle.message("ktor.message.part.is.incorrect.and.must.start.with.latin.character.or.some.other.symbols", wrongSegment)
        else -> null
    }
}
