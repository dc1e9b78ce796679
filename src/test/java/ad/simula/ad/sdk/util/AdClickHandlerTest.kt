/*
 * Checks how AdIframeWebViewClient routes links clicked in an ad page. Links on the ad's own host
 * stay in the WebView, store links become market URIs and other web links open in a custom tab.
 * Other schemes go to ACTION_VIEW, and intent: links are rebuilt without their component, their
 * selector or any flag beyond a new task. The open helper asserts that a link was intercepted and
 * returns the activity the client started for it.
 */
package ad.simula.ad.sdk.util

import ad.simula.ad.sdk.TestUi
import ad.simula.ad.sdk.minigame.AdIframeWebViewClient
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdClickHandlerTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val adUrl = "https://ads.example/creative/1"
    /**
     * The host of adUrl is the one whose links stay in the WebView.
     */
    private val client = AdIframeWebViewClient(mutableStateOf(false), adUrl, activity)

    private fun open(url: String): Intent? {
        assertTrue(url, client.shouldOverrideUrlLoading(null, TestUi.request(url)))
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun adLinksStayOnTheAdsHostAndLeaveItOtherwise() {
        assertFalse(client.shouldOverrideUrlLoading(null, TestUi.request(adUrl)))
        assertFalse(client.shouldOverrideUrlLoading(null, TestUi.request("https://ads.example/creative/2")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // An https store details link is rewritten to a market URI with the same id.
        assertEquals(Uri.parse("market://details?id=com.example.game"), open("https://play.google.com/store/apps/details?id=com.example.game")!!.data)
        assertEquals(Uri.parse("market://details?id=x"), open("market://details?id=x")!!.data)

        val customTab = open("https://shop.example/item")!!
        assertEquals(Uri.parse("https://shop.example/item"), customTab.data)
        // The session extra marks the intent as a custom tab launch rather than a plain browser
        // view.
        assertTrue(customTab.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        assertEquals(Intent.ACTION_VIEW, open("mailto:team@ads.example")!!.action)
    }

    @Test
    fun intentLinksAreMadeBrowsableWithoutComponentSelectorOrGrants() {
        // The link asks for a named component, a selector and extra launch flags, and all of them
        // are dropped.
        val intent = open("intent://scan/#Intent;scheme=zxing;component=com.other/.Steal;launchFlags=0x10000043;SEL;package=com.other;end")!!
        assertEquals(Uri.parse("zxing://scan/"), intent.data)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(intent.component)
        assertNull(intent.selector)
        // Only the new-task flag remains from whatever flags the link set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }
}
