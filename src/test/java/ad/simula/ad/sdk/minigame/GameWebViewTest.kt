package ad.simula.ad.sdk.minigame

import ad.simula.ad.sdk.StandInTest
import ad.simula.ad.sdk.TestUi
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameWebViewTest : StandInTest() {
    @Test
    fun tappedGameLoadsTheStandInsPageForItAndTheCharacter() {
        ui = TestUi.show(stub.baseUrl) { MiniGameMenu(isOpen = true, onClose = {}, charName = "Ada", charID = "ada", charImage = "") }
        ui.waitUntil("the games") { ui.shows("Pong") }
        ui.click("Pong")
        ui.waitUntil("the game's page") { ui.webViews().isNotEmpty() }
        val webView = ui.webViews().single()
        assertEquals("${stub.baseUrl}/play/g3?char=ada", shadowOf(webView).lastLoadedUrl)

        // The page's own host stays in the WebView; another host opens outside it.
        val client = webView.webViewClient
        // False means the WebView loads the link itself; true means the client handled it by
        // starting an outside activity, as checked next.
        assertFalse(client.shouldOverrideUrlLoading(webView, TestUi.request("${stub.baseUrl}/play/g3/level-2")))
        assertTrue(client.shouldOverrideUrlLoading(webView, TestUi.request("https://games.example/more")))
        assertEquals(Uri.parse("https://games.example/more"), shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data)
    }

    @Test
    fun playableHeightGivesABottomSheetOfThatHeightElseFullScreen() {
        val sizes = mutableListOf<Pair<Float, Boolean>>()
        val playableHeight = mutableStateOf<Any?>("50%")
        // The /missing base makes the page request fail, while the sheet size still comes from
        // playableHeight.
        ui = TestUi.show(stub.baseUrl + "/missing") {
            GameWebView("g1", "ada", "Ada", "", emptyList(), true, {}, {}, null, null, playableHeight.value, "#262626") { heightDp, isBottomSheet ->
                sizes += heightDp to isBottomSheet
            }
        }
        val screenHeightDp = ui.activity.resources.configuration.screenHeightDp.toFloat()
        ui.waitUntil("the sheet's size") { sizes.isNotEmpty() }
        // Worked: "50%" gives half the screen height in dp, reported as a bottom sheet.
        assertEquals(screenHeightDp / 2 to true, sizes.last())
        // The page request failed, so the game says so.
        ui.waitUntil("the error line") { ui.shows("The game couldn't be loaded.") }

        // With no playable height the size becomes the full screen height, not reported as a
        // bottom sheet.
        playableHeight.value = null
        ui.waitUntil("the full screen size") { sizes.last() == (screenHeightDp to false) }
    }
}
