// Stand-in for the IDE platform API (com.intellij.util.io): HTTP requests through the JDK.
package com.intellij.util.io

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

object HttpRequests {
    @JvmStatic
    fun request(url: String) = RequestBuilder(url)

    class RequestBuilder(private val url: String) {
        /** Opens the connection, hands it to the processor and closes it. */
        fun <T> connect(processor: (Request) -> T): T {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                return processor(Request(connection))
            } finally {
                connection.disconnect()
            }
        }
    }

    class Request(private val connection: HttpURLConnection) {
        val inputStream: InputStream get() = connection.inputStream
    }
}
