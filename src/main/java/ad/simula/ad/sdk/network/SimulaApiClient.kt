package ad.simula.ad.sdk.network

import ad.simula.ad.sdk.model.CatalogResponse
import ad.simula.ad.sdk.model.GameData
import ad.simula.ad.sdk.model.Message
import ad.simula.ad.sdk.model.MiniGamePlay
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The ad service's HTTP API. Every call runs on Dispatchers.IO and throws when the request fails or
 * the answer is not JSON, except the click tracking, which never breaks the menu.
 */
object SimulaApiClient {
    /** Where the ad service answers; the host app sets it before the menu opens. */
    @Volatile
    var baseUrl: String = ""

    suspend fun fetchCatalog(): CatalogResponse {
        val json = request("GET", "/minigames/catalog")
        val games = json.getJSONArray("games")
        return CatalogResponse(
            menuId = json.optString("menuId"),
            games = (0 until games.length()).map { i ->
                val game = games.getJSONObject(i)
                GameData(
                    id = game.getString("id"),
                    name = game.optString("name"),
                    iconUrl = game.optString("iconUrl"),
                    gifCover = game.optNullableString("gifCover")
                )
            }
        )
    }

    suspend fun trackMenuGameClick(menuId: String, gameName: String, apiKey: String) {
        try {
            request("POST", "/minigames/menu/click", JSONObject().put("menuId", menuId).put("gameName", gameName), apiKey)
        } catch (_: Exception) {
        }
    }

    /** Starts a play of the game for the character: the page to load and the ad id for this play. */
    suspend fun initMinigame(
        gameId: String,
        charID: String,
        charName: String,
        charImage: String,
        charDesc: String?,
        messages: List<Message>,
        delegateChar: Boolean,
        menuId: String?
    ): MiniGamePlay {
        val body = JSONObject()
            .put("gameId", gameId)
            .put("charID", charID)
            .put("charName", charName)
            .put("charImage", charImage)
            .put("charDesc", charDesc ?: JSONObject.NULL)
            .put("messages", JSONArray(messages.map { JSONObject().put("role", it.role).put("content", it.content) }))
            .put("delegateChar", delegateChar)
            .put("menuId", menuId ?: JSONObject.NULL)
        val json = request("POST", "/minigames/init", body)
        return MiniGamePlay(url = json.getString("url"), adId = json.optNullableString("adId"))
    }

    /** The ad page's URL for this ad id, or null when the service has no ad for it. */
    suspend fun fetchAdForMinigame(adId: String): String? =
        request("GET", "/minigames/ad/" + URLEncoder.encode(adId, "UTF-8")).optNullableString("iframeUrl")

    private suspend fun request(method: String, path: String, body: JSONObject? = null, apiKey: String? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.setRequestProperty("Accept", "application/json")
                if (apiKey != null) connection.setRequestProperty("Authorization", "Bearer $apiKey")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val code = connection.responseCode
                if (code !in 200..299) throw IOException("$method $path answered $code")
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } finally {
                connection.disconnect()
            }
        }

    private fun JSONObject.optNullableString(name: String): String? =
        if (isNull(name)) null else optString(name).ifBlank { null }
}
