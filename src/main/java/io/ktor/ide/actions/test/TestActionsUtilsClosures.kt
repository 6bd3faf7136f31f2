package io.ktor.ide.actions.test

/**
 * Keeps the route segments that give a part of the test name: those with a letter or a digit, so
 * that empty segments (from leading or doubled slashes) and bare punctuation drop out.
 */
internal object TestActionsUtilsCompanionCalculateTestNameRouteNameClosure : (String) -> Boolean {
    override fun invoke(routeName: String): Boolean = routeName.any { it.isLetterOrDigit() }
}

/**
 * Keeps the letters and digits of a segment, so that the name stays a valid Kotlin name: "{id}"
 * gives "id".
 */
internal object TestActionsUtilsCompanionCalculateTestNameRouteNameClosure2 : (String) -> String {
    override fun invoke(routeName: String): String = routeName.filter { it.isLetterOrDigit() }
}
