// Stand-in for the IDE platform API (com.intellij.openapi.diagnostic).
package com.intellij.openapi.diagnostic

/**
 * Only warn(Throwable) is offered here, unlike the platform Logger, which also has info, debug and
 * error.
 */
class Logger private constructor(private val logger: java.util.logging.Logger) {
    fun warn(e: Throwable) = logger.log(java.util.logging.Level.WARNING, e.message, e)

    companion object {
        @JvmStatic
        fun getInstance(cls: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(cls.name))
    }
}
