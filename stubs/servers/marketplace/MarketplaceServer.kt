// Local replacement for the plug-in marketplace's /plugins/list on 127.0.0.1: answers the plug-in
// list for the plug-in id asked and keeps every request it received.
package stubs.servers.marketplace

import com.sun.net.httpserver.HttpServer
import org.jdom.Document
import org.jdom.Element
import org.jdom.output.XMLOutputter
import java.net.InetSocketAddress
import java.net.URLDecoder

class MarketplaceServer : AutoCloseable {
    /** The query parameters of each request to /plugins/list, in the order received. */
    val requests: MutableList<Map<String, String>> = java.util.Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/plugins/list") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            synchronized(requests) {
                requests += query
                (requests as Object).notifyAll()
            }
            // Echoes the asked id and version back, whereas the real list gives the published
            // plug-in's data.
            val plugin = Element("idea-plugin")
                .addContent(Element("id").setText(query["pluginId"].orEmpty()))
                .addContent(Element("version").setText(query["pluginVersion"].orEmpty()))
            val list = Element("plugin-repository").addContent(Element("category").setAttribute("name", "Ktor").addContent(plugin))
            val body = XMLOutputter().outputString(Document(list)).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/xml")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    /** Waits at most the given time until the requests number at least `count`. */
    fun await(count: Int, millis: Long = 5000): Boolean = synchronized(requests) {
        val end = System.currentTimeMillis() + millis
        while (requests.size < count && System.currentTimeMillis() < end) (requests as Object).wait(end - System.currentTimeMillis())
        requests.size >= count
    }

    override fun close() = server.stop(0)
}
