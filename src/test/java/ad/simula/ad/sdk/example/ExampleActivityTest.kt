package ad.simula.ad.sdk.example

import ad.simula.ad.sdk.StandInTest
import ad.simula.ad.sdk.TestUi
import ad.simula.ad.sdk.network.SimulaApiClient
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StubAdServer

@RunWith(RobolectricTestRunner::class)
class ExampleActivityTest : StandInTest() {
    private fun launch(baseUrl: String): TestUi {
        // The "baseUrl" extra is what the activity points SimulaApiClient at, as the last test
        // checks.
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java).putExtra("baseUrl", baseUrl)
        ui = TestUi { Robolectric.buildActivity(ExampleActivity::class.java, intent).setup() }
        return ui
    }

    @Test
    fun menuShowsTheCharacterAndTheCatalogAndTracksTheTappedGame() {
        val ui = launch(stub.baseUrl)
        ui.waitUntil("the games") { ui.shows("Snake") }
        // The stand-in has no image for the character, so the initials show.
        ui.waitUntil("the initials") { ui.shows("AL") }
        assertTrue(ui.shows("Ada Lovelace"))
        assertTrue(ui.shows("Tetris") && ui.shows("Pong"))
        assertFalse("maxGamesToShow is 3", ui.shows("Breakout"))

        ui.click("Tetris")
        ui.waitUntil("the click at the stand-in") { stub.clicks.isNotEmpty() }
        assertEquals(StubAdServer.Click("menu-1", "Tetris", "example-key"), stub.clicks.single())
    }

    @Test
    fun closeButtonClosesTheMenu() {
        val ui = launch(stub.baseUrl)
        ui.waitUntil("the games") { ui.shows("Snake") }
        ui.click("Close")
        ui.waitUntil("the menu to close") { ui.dialogsShowing() == 0 }
        assertTrue(ui.shows("Play a game"))
    }

    @Test
    fun failedCatalogShowsTheErrorLine() {
        val ui = launch(stub.baseUrl + "/missing")
        ui.waitUntil("the error line") { ui.shows("Couldn't load the games. Please try again later.") }
        assertFalse(ui.shows("Snake"))
        assertEquals(stub.baseUrl + "/missing", SimulaApiClient.baseUrl)
    }
}
