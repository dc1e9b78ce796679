/*
 * Stand-in for the ad service's HTTP API, for the tests and the example; it is not the service.
 * On 127.0.0.1 it serves the catalog from the JSON file it is given, records the menu clicks it gets,
 * answers a game request with a page URL for that game and character and an ad id that it issues,
 * answers an ad request with an ad page URL for an ad id it issued (none for any other), and serves
 * a plain page at those URLs.
 * By hand: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StubAdServerKt -Dexec.args="catalog.json 8787"
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class StubAdServer(private val catalogFile: File, port: Int = 0) {
    data class Click(val menuId: String, val gameName: String, val apiKey: String?)

    val clicks = CopyOnWriteArrayList<Click>()
    private val issuedAdIds = CopyOnWriteArrayList<String>()
    private val nextAdId = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val post = exchange.requestMethod == "POST"
        when {
            !post && path == "/minigames/catalog" -> send(exchange, 200, catalogFile.readText())
            post && path == "/minigames/menu/click" -> {
                val body = JSONObject(exchange.requestBody.reader().readText())
                val apiKey = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                clicks += Click(body.getString("menuId"), body.getString("gameName"), apiKey)
                send(exchange, 200, "{}")
            }
            post && path == "/minigames/init" -> {
                val body = JSONObject(exchange.requestBody.reader().readText())
                val adId = "ad-" + nextAdId.incrementAndGet()
                issuedAdIds += adId
                val url = "$baseUrl/play/${encode(body.getString("gameId"))}?char=${encode(body.getString("charID"))}"
                send(exchange, 200, JSONObject().put("url", url).put("adId", adId).toString())
            }
            !post && path.startsWith("/minigames/ad/") -> {
                val adId = path.removePrefix("/minigames/ad/")
                val ad = JSONObject()
                if (adId in issuedAdIds) ad.put("iframeUrl", "$baseUrl/ads/${encode(adId)}")
                send(exchange, 200, ad.toString())
            }
            !post && (path.startsWith("/play/") || path.startsWith("/ads/")) ->
                send(exchange, 200, "<!doctype html><html><body><p>Stand-in page</p></body></html>", "text/html")
            else -> send(exchange, 404, "{}")
        }
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun send(exchange: HttpExchange, code: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val server = StubAdServer(File(args[0]), args.getOrElse(1) { "8787" }.toInt())
    println("Stand-in ad service on ${server.baseUrl}")
}
