package ad.simula.ad.sdk

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import ad.simula.ad.sdk.network.SimulaApiClient
import ad.simula.ad.sdk.provider.SimulaProvider
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import stubs.StubAdServer

/**
 * Starts an activity and reads what it and its dialogs show, through Compose's semantics, and drives it.
 * Frames come every 16 ms of the looper's clock, so an endless animation such as a spinner lets idling end.
 * close() destroys the activity: a frame still pending when Robolectric resets the looper would leave
 * Compose's frame dispatch stuck for the next test of the same sandbox.
 */
class TestUi(startActivity: () -> ActivityController<out Activity>) {
    init {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    private val controller = startActivity()
    val activity: Activity = controller.get()

    fun close() {
        controller.pause().stop().destroy()
        idle()
    }

    fun rootViews(): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    fun dialogsShowing(): Int = ShadowDialog.getShownDialogs().count { it.isShowing }

    private fun nodes(): List<SemanticsNode> = rootViews().flatMap { views(it) }
        .filterIsInstance<RootForTest>()
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun shows(label: String): Boolean = nodes().any { label in it.labels() }

    fun labels(): List<String> = nodes().flatMap { it.labels() }

    fun click(label: String) {
        val node = nodes().firstOrNull { label in it.labels() && it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: fail("nothing clickable shows \"$label\" among ${labels()}") as Nothing
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun webViews(): List<WebView> = rootViews().flatMap { views(it) }.filterIsInstance<WebView>()

    fun waitUntil(what: String, seconds: Long = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what; showing ${labels()}")
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

        /** Shows content inside SimulaProvider in a new activity, the SDK pointed at baseUrl. */
        fun show(baseUrl: String, content: @Composable () -> Unit): TestUi {
            SimulaApiClient.baseUrl = baseUrl
            val ui = TestUi { Robolectric.buildActivity(ComponentActivity::class.java).setup() }
            (ui.activity as ComponentActivity).setContent { SimulaProvider("key", content) }
            return ui
        }

        /** A main-frame link to url, as a WebView hands it to its client. */
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

        fun startStub() = StubAdServer(File(TestUi::class.java.getResource("/catalog.json")!!.toURI()))

        private fun views(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
    }
}

/** A test against the stand-in: after each test the UI, if any, closes and the stand-in stops. */
abstract class StandInTest {
    protected val stub = TestUi.startStub()
    protected lateinit var ui: TestUi

    @After
    fun tearDown() {
        if (::ui.isInitialized) ui.close()
        stub.stop()
    }
}
