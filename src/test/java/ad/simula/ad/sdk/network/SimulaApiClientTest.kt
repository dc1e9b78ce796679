package ad.simula.ad.sdk.network

import ad.simula.ad.sdk.StandInTest
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimulaApiClientTest : StandInTest() {
    @Test
    fun answersOtherThanTheApisJsonThrow() {
        SimulaApiClient.baseUrl = stub.baseUrl + "/missing"
        assertThrows(IOException::class.java) { runBlocking { SimulaApiClient.fetchCatalog() } }
        SimulaApiClient.baseUrl = stub.baseUrl + "/play/page"
        assertThrows(JSONException::class.java) { runBlocking { SimulaApiClient.fetchCatalog() } }
        SimulaApiClient.baseUrl = stub.baseUrl
        // With the server stopped, the connection itself fails.
        stub.stop()
        assertThrows(IOException::class.java) { runBlocking { SimulaApiClient.fetchAdForMinigame("ad-1") } }
        // Click tracking never throws.
        runBlocking { SimulaApiClient.trackMenuGameClick("menu-1", "Snake", "key") }
    }

    @Test
    fun adRequestFindsOnlyTheAdsOfPlaysTheServiceStarted() = runBlocking {
        SimulaApiClient.baseUrl = stub.baseUrl
        assertNull(SimulaApiClient.fetchAdForMinigame("ad-1"))
        val play = SimulaApiClient.initMinigame("g2", "ada", "Ada", "", null, emptyList(), false, null)
        assertEquals("${stub.baseUrl}/play/g2?char=ada", play.url)
        assertEquals("${stub.baseUrl}/ads/ad-1", SimulaApiClient.fetchAdForMinigame(play.adId!!))
    }
}
