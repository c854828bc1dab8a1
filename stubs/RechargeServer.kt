// Stand-in for the app's backend at https://recharge.example/api/, which can't be had here: a small
// server on the JDK's com.sun.net.httpserver, on loopback, answering ajax/update/check from its own data.
package recharge.example

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * verifiedByToken holds the users, by token, each verified or not; newestVersion is the newest
 * version code; news holds the news items. A free port is taken at start.
 */
class RechargeServer(
    private val verifiedByToken: Map<String, Boolean>,
    private val newestVersion: Int,
    private val news: List<String>
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val port get() = server.address.port

    init {
        server.createContext("/api/ajax/update/check") { exchange ->
            val form = exchange.requestBody.reader().readText().split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val verified = verifiedByToken[exchange.requestHeaders.getFirst("token")]
            val reply = if (verified == null) {
                JSONObject().put("error", true).put("message", "Unknown token: sign in again.")
            } else {
                JSONObject().put("error", false)
                    .put("update", (form["iex"]?.toIntOrNull() ?: 0) < newestVersion)
                    .put("verified", if (verified) 1 else 0)
                    .put("news", JSONArray(news.map { JSONObject().put("news", it) }))
            }
            val bytes = reply.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}
