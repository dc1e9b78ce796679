/*
 * Runs one play of a game: an effect keyed on gameId calls SimulaApiClient.initMinigame, and its
 * answer fills three pieces of state that choose between a spinner, an error line and a WebView
 * built by pageWebView. playableHeight picks either full screen or a bottom sheet whose height
 * lives in an Animatable. An upward drag on the sheet's handle grows it, and each height it takes
 * goes to onSizeChanged.
 */
package ad.simula.ad.sdk.minigame

import ad.simula.ad.sdk.model.Message
import ad.simula.ad.sdk.network.SimulaApiClient
import ad.simula.ad.sdk.util.ColorUtil
import ad.simula.ad.sdk.util.ParsedDimension
import ad.simula.ad.sdk.util.parseDimension
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Plays one game: asks the service for this play's page and ad id, then shows the page full screen,
 * or as a bottom sheet when theme.playableHeight gives a height.
 */
@Composable
internal fun GameWebView(
    gameId: String,
    charID: String,
    charName: String,
    charImage: String,
    messages: List<Message>,
    delegateChar: Boolean,
    onClose: () -> Unit,
    onAdIdReceived: (String) -> Unit,
    charDesc: String?,
    menuId: String?,
    playableHeight: Any?,
    playableBorderColor: String,
    onSizeChanged: (heightDp: Float, isBottomSheet: Boolean) -> Unit
) {
    val context = LocalContext.current
    // Null until initMinigame answers; the WebView is only created once this holds a URL.
    val pageUrl = remember { mutableStateOf<String?>(null) }
    // Set when the init request throws; the URL then stays null, so no WebView is built and the
    // error text shows instead.
    val pageError = remember { mutableStateOf(false) }
    // Turned on by the callback handed to GameWebContentClient; until then the spinner covers the
    // page.
    val pageVisible = remember { mutableStateOf(false) }

    // Keyed on gameId, so a new game id starts a new request; the ad id goes to onAdIdReceived
    // only when the answer carries one, and before the URL is stored.
    LaunchedEffect(gameId) {
        try {
            val play = SimulaApiClient.initMinigame(gameId, charID, charName, charImage, charDesc, messages, delegateChar, menuId)
            play.adId?.let(onAdIdReceived)
            pageUrl.value = play.url
        } catch (e: Exception) {
            pageError.value = true
        }
    }

    // The system bars hide while the game shows and come back when it leaves the composition.
    val view = LocalView.current
    DisposableEffect(Unit) {
        // Inside a Compose dialog the view's parent is a DialogWindowProvider, whose window is the
        // dialog's own; otherwise the activity's window is used, and with neither the bars are
        // left alone.
        val window = (view.parent as? DialogWindowProvider)?.window
            ?: (view.context as? Activity)?.window
        window?.let {
            WindowCompat.getInsetsController(it, view).apply {
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
        }
        // As the last expression this is the effect's dispose result, so it runs with the window
        // found above when the composable leaves.
        GameWebViewShowSystemBarsOnDispose(window, view)
    }

    val screenHeightDp = LocalConfiguration.current.screenHeightDp.toFloat()
    // Fill gives null, meaning full screen; a percentage scales the screen height, so 0.4 on an
    // 800 dp screen gives a 320 dp sheet; a Pixels value uses its dp figure.
    val sheetHeightDp = when (val height = parseDimension(playableHeight)) {
        is ParsedDimension.Fill -> null
        is ParsedDimension.Percentage -> screenHeightDp * height.fraction
        is ParsedDimension.Pixels -> height.dp.value
    }
    val isBottomSheet = sheetHeightDp != null
    // Remembered once with the first target; later targets reach it only through the effect below,
    // which is keyed on both heights.
    val animatedHeightDp = remember { Animatable(sheetHeightDp ?: screenHeightDp) }
    // Sum of the vertical drag deltas of the current gesture, negative when the handle moved up;
    // reset when the drag stops.
    val dragged = remember { mutableStateOf(0f) }
    LaunchedEffect(sheetHeightDp, screenHeightDp) {
        GameWebViewSnapHeight(animatedHeightDp, sheetHeightDp ?: screenHeightDp).run()
    }
    // Restarted when isBottomSheet flips so the flag passed along is current; snapshotFlow emits
    // the height when collection starts and then each changed value, frame by frame during an
    // animation.
    LaunchedEffect(isBottomSheet) {
        snapshotFlow { animatedHeightDp.value }.collect { onSizeChanged(it, isBottomSheet) }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x80000000)),
        contentAlignment = if (isBottomSheet) Alignment.BottomCenter else Alignment.TopStart
    ) {
        // In sheet mode the height is read from the Animatable during composition, so each
        // animation step recomposes this column; otherwise it fills the scrim box.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (isBottomSheet) Modifier
                        .height(animatedHeightDp.value.dp)
                        .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                    else Modifier.fillMaxSize()
                )
                .background(Color.Black)
        ) {
            // Example: deltas of -30 then +10 leave -20, so the sheet expands; a net drag of zero
            // or downward only resets the sum.
            if (isBottomSheet) {
                // Dragging the handle up expands the sheet to the full screen height.
                SheetHandle(
                    ColorUtil.parseColor(playableBorderColor),
                    Modifier.draggable(
                        state = rememberDraggableState { delta -> dragged.value += delta },
                        orientation = Orientation.Vertical,
                        onDragStopped = {
                            val draggedUp = dragged.value < 0f
                            dragged.value = 0f
                            if (draggedUp) GameWebViewExpandHeight(animatedHeightDp, screenHeightDp).run()
                        }
                    )
                )
            }

            Box(modifier = Modifier.fillMaxSize()) {
                pageUrl.value?.let { url ->
                    AndroidView(
                        factory = { ctx ->
                            pageWebView(ctx, GameWebContentClient({ pageVisible.value = true }, url, context)).apply { loadUrl(url) }
                        },
                        modifier = Modifier.fillMaxSize(),
                        onRelease = { webView -> webView.destroy() }
                    )
                }

                // The error line wins over the spinner; once pageVisible is true neither of them
                // shows.
                if (pageError.value) {
                    Text(
                        "The game couldn't be loaded.",
                        modifier = Modifier.align(Alignment.TopStart).padding(24.dp),
                        color = Color.White
                    )
                } else if (!pageVisible.value) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color.White)
                }

                // Drawn after the WebView, so it sits above the page.
                CloseButton(onClose, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp))
            }
        }
    }
}

/** A transparent WebView filling its parent, with JavaScript and DOM storage on, for a game or an ad page. */
@SuppressLint("SetJavaScriptEnabled")
internal fun pageWebView(context: Context, client: WebViewClient): WebView = WebView(context).apply {
    // Transparent so the black column behind it shows until the page paints.
    setBackgroundColor(0x00000000)
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    // Pages that run scripts and keep data in DOM storage such as localStorage need these two
    // settings.
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    webViewClient = client
}
