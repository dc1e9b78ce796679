package ad.simula.ad.sdk.minigame

import ad.simula.ad.sdk.StandInTest
import ad.simula.ad.sdk.TestUi
import ad.simula.ad.sdk.network.SimulaApiClient
import androidx.activity.ComponentDialog
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdFlowTest : StandInTest() {
    /**
     * Compose state, so setting it back to true reopens the menu in the composition already shown.
     */
    private val menuOpen = mutableStateOf(true)
    /**
     * Counts onClose calls; each finished flow must add exactly one.
     */
    private var closes = 0

    init {
        ui = TestUi.show(stub.baseUrl) {
            MiniGameMenu(isOpen = menuOpen.value, onClose = { menuOpen.value = false; closes++ }, charName = "Ada", charID = "ada", charImage = "")
        }
    }

    private fun playSnake() {
        ui.waitUntil("the games") { ui.shows("Snake") }
        ui.click("Snake")
        ui.waitUntil("the game's page") { ui.webViews().isNotEmpty() }
    }

    @Test
    fun gameClosedWithItsAdIdShowsThatAdWithACountdownBeforeItsCloseButton() {
        playSnake()
        ui.click("Close")
        ui.waitUntil("the ad page") { ui.webViews().any { shadowOf(it).lastLoadedUrl == "${stub.baseUrl}/ads/ad-1" } }
        assertTrue(ui.shows("Loading ad..."))
        val adView = ui.webViews().single()
        // Robolectric does not finish loading the page itself, so the test signals the finished
        // load by hand to end the loading overlay.
        adView.webViewClient.onPageFinished(adView, "${stub.baseUrl}/ads/ad-1")
        val countdownStart = System.currentTimeMillis()
        ui.waitUntil("the countdown") { ui.shows("5") }
        assertFalse(ui.shows("Loading ad..."))

        // Back does nothing while the countdown runs.
        (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        TestUi.idle()
        assertEquals(1, ui.dialogsShowing())

        ui.waitUntil("the ad's close button") { ui.shows("Close") }
        // The close button must not show before about four of the five countdown seconds have
        // passed.
        assertTrue(System.currentTimeMillis() - countdownStart >= 4000)
        ui.click("Close")
        assertEquals(1, closes)
        assertEquals(0, ui.dialogsShowing())
    }

    @Test
    fun gameWithoutAnAdIdOrWhoseAdFailsClosesTheFlowAtOnce() {
        // The page request fails, so the game has no ad id.
        ui.waitUntil("the games") { ui.shows("Snake") }
        // Switched after the catalog loaded, so only the game's init request fails.
        SimulaApiClient.baseUrl = stub.baseUrl + "/missing"
        ui.click("Snake")
        ui.waitUntil("the game's error line") { ui.shows("The game couldn't be loaded.") }
        ui.click("Close")
        assertEquals(1, closes)
        assertEquals(0, ui.dialogsShowing())

        // The game has its ad id, but the ad request fails.
        SimulaApiClient.baseUrl = stub.baseUrl
        menuOpen.value = true
        playSnake()
        // Switched after the game got its ad id, so only the ad request fails.
        SimulaApiClient.baseUrl = stub.baseUrl + "/missing"
        ui.click("Close")
        // The failed ad request ends the flow asynchronously, hence the wait rather than an
        // immediate assert.
        ui.waitUntil("the flow to close") { closes == 2 }
        assertEquals(0, ui.dialogsShowing())
    }

    @Test
    fun adThatArrivesAfterTheLoadingOverlayWasDismissedIsDropped() = runBlocking {
        val adId = SimulaApiClient.initMinigame("g1", "ada", "Ada", "", null, emptyList(), false, null).adId
        val adIframeUrl = mutableStateOf<String?>(null)
        val adLoading = mutableStateOf(false)
        handleIframeClose(this, mutableStateOf(false), mutableStateOf(adId), adLoading, mutableStateOf("g1"), adIframeUrl) { closes++ }
        // Dismisses the loading overlay before the ad fetch launched on this scope can finish.
        handleAdIframeClose(adIframeUrl, adLoading) { closes++ }
        // Joining the scope's child jobs lets the late ad answer arrive, which must then leave
        // adIframeUrl null and add no second close.
        coroutineContext.job.children.forEach { it.join() }
        assertNull(adIframeUrl.value)
        assertEquals(1, closes)
    }
}
