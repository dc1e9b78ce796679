/*
 * Shows a mini-game flow in Compose: opening it fetches a game catalog, preloads each thumbnail
 * through a GIF-capable Coil loader and shows a menu dialog; choosing a game opens a game dialog;
 * closing the game may fetch an ad and show it in a WebView overlay that can only be dismissed
 * after a countdown. MiniGameMenu owns all shared state as remembered MutableState values and
 * passes them to the helper functions, which mutate them. Which dialog is shown depends only on
 * selectedGameId, adLoading and adIframeUrl. The flow runs menu, then game, then ad loading and
 * ad, and ends with onClose.
 */
package ad.simula.ad.sdk.minigame

import ad.simula.ad.sdk.model.GameData
import ad.simula.ad.sdk.model.Message
import ad.simula.ad.sdk.model.MiniGameTheme
import ad.simula.ad.sdk.model.SimulaContextValue
import ad.simula.ad.sdk.network.SimulaApiClient
import ad.simula.ad.sdk.provider.useSimula
import ad.simula.ad.sdk.util.ColorUtil
import ad.simula.ad.sdk.util.FontUtil
import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import coil.ImageLoader
import coil.compose.LocalImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun MiniGameMenu(
    isOpen: Boolean,
    onClose: () -> Unit,
    charName: String,
    charID: String,
    charImage: String,
    messages: List<Message> = emptyList(),
    charDesc: String? = null,
    maxGamesToShow: Int = 6,
    theme: MiniGameTheme = MiniGameTheme(),
    delegateChar: Boolean = true
) {
    val simulaContext = useSimula()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on context so a new context gets its own loader; this same loader preloads thumbnails
    // and is provided to descendants below, so they share its cache.
    val gifImageLoader = remember(context) {
        ImageLoader.Builder(context).components {
            // ImageDecoderDecoder needs API 28 (P) or later; older devices fall back to
            // GifDecoder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) add(ImageDecoderDecoder.Factory())
            else add(GifDecoder.Factory())
        }.build()
    }

    // selectedGameId, adLoading and adIframeUrl together pick the visible dialog, so every stage
    // change goes through them.
    val selectedGameId = remember { mutableStateOf<String?>(null) }
    val imageError = remember { mutableStateOf(false) }
    val games = remember { mutableStateOf<List<GameData>>(emptyList()) }
    val menuId = remember { mutableStateOf<String?>(null) }
    val catalogLoading = remember { mutableStateOf(true) }
    val catalogError = remember { mutableStateOf(false) }
    val adFetched = remember { mutableStateOf(false) }
    val adIframeUrl = remember { mutableStateOf<String?>(null) }
    // currentAdId is set per game by handleAdIdReceived, and adFetched marks that an ad was
    // already shown for the current game; handleGameSelect resets both.
    val currentAdId = remember { mutableStateOf<String?>(null) }
    val adLoading = remember { mutableStateOf(false) }
    val lastGameHeightDp = remember { mutableStateOf<Float?>(null) }
    val lastGameWasBottomSheet = remember { mutableStateOf(false) }

    // Each theme value falls back to a fixed default when null, so an empty MiniGameTheme still
    // renders.
    val appliedTitleFont = FontUtil.parseFont(theme.titleFont ?: "Inter, system-ui, sans-serif")
    val appliedSecondaryFont = FontUtil.parseFont(theme.secondaryFont ?: "Inter, system-ui, sans-serif")
    val appliedTitleFontColor = ColorUtil.parseColor(theme.titleFontColor ?: "#ffffff")
    val appliedSecondaryFontColor = ColorUtil.parseColor(theme.secondaryFontColor ?: "rgba(255, 255, 255, 0.75)")
    val appliedBorderColor = ColorUtil.parseColor(theme.borderColor ?: "rgba(255, 255, 255, 0.06)")
    val appliedBackgroundColor = if (theme.backgroundColor != null) ColorUtil.parseColor(theme.backgroundColor) else Color(0xFF0B0B0F)

    // Keyed on isOpen, so the catalog is fetched again each time the menu opens; the closing
    // transition starts the effect again, and it returns at once.
    LaunchedEffect(isOpen) {
        if (!isOpen) return@LaunchedEffect
        catalogLoading.value = true
        catalogError.value = false
        try {
            val result = SimulaApiClient.fetchCatalog()
            games.value = result.games
            // A blank menu id becomes null, which makes handleGameSelect skip click tracking.
            menuId.value = result.menuId.ifBlank { null }
            // Preload game thumbnails
            val thumbUrls = result.games.mapNotNull { g -> (g.gifCover ?: g.iconUrl).takeIf { it.isNotBlank() } }
            // The thumbnails load concurrently in the effect's scope, and awaitAll keeps
            // catalogLoading true until every request has finished.
            thumbUrls.map { url ->
                async {
                    gifImageLoader.execute(ImageRequest.Builder(context).data(url).build())
                }
            }.awaitAll()
        } catch (e: Exception) {
            // On any failure the menu shows an error with an empty list and no menu id, so no
            // click is tracked.
            catalogError.value = true
            games.value = emptyList()
            menuId.value = null
        } finally {
            catalogLoading.value = false
        }
    }

    // Stays composed after isOpen turns false while a game, an ad or the ad spinner is still
    // active; only when all of them are gone does nothing render.
    if (!isOpen && selectedGameId.value == null && adIframeUrl.value == null && !adLoading.value) return

    // At most one of the three handlers is enabled at a time: ad shown, game shown with no ad, or
    // plain menu.
    BackHandler(enabled = adIframeUrl.value != null) { handleAdIframeClose(adIframeUrl, adLoading, onClose) }
    BackHandler(enabled = selectedGameId.value != null && adIframeUrl.value == null) { handleIframeClose(scope, adFetched, currentAdId, adLoading, selectedGameId, adIframeUrl, onClose) }
    BackHandler(enabled = isOpen && selectedGameId.value == null && adIframeUrl.value == null && !adLoading.value) { handleClose(onClose) }

    // Provide the GIF-capable ImageLoader to descendant composables
    CompositionLocalProvider(LocalImageLoader provides gifImageLoader) {

    // The menu appears only when no game, ad or ad spinner is active, so selecting a game hides
    // it.
    if (isOpen && selectedGameId.value == null && adIframeUrl.value == null && !adLoading.value) {
        val configuration = LocalConfiguration.current
        val screenWidthDp = configuration.screenWidthDp
        // Screens narrower than 768dp are passed to the menu dialog as mobile.
        val isMobile = screenWidthDp < 768
        Dialog(
            onDismissRequest = { handleClose(onClose) },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            MiniGameMenuDialog(
                onClose, isMobile, appliedBackgroundColor, screenWidthDp, appliedSecondaryFontColor, charImage,
                charName, appliedTitleFontColor, appliedTitleFont, imageError, catalogError, catalogLoading,
                charID, theme, scope, simulaContext, appliedSecondaryFont, games, menuId,
                selectedGameId, adFetched, currentAdId, appliedBorderColor, maxGamesToShow
            )
        }
    }

    // Ad overlay
    if (adLoading.value || adIframeUrl.value != null) {
        Dialog(
            onDismissRequest = { handleAdIframeClose(adIframeUrl, adLoading, onClose) },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            MiniGameMenuAdIframe(onClose, theme, adIframeUrl, adLoading, lastGameWasBottomSheet, lastGameHeightDp)
        }
    }

    // Game — rendered on top of everything
    if (selectedGameId.value != null) {
        Dialog(
            onDismissRequest = { handleIframeClose(scope, adFetched, currentAdId, adLoading, selectedGameId, adIframeUrl, onClose) },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            MiniGameMenuGame(theme, charID, charName, charImage, messages, delegateChar, scope, onClose, charDesc, selectedGameId, menuId, adFetched, currentAdId, adLoading, adIframeUrl, lastGameHeightDp, lastGameWasBottomSheet)
        }
    }

    } // end CompositionLocalProvider
}

/**
 * Configures the Dialog's window to be truly fullscreen with edge-to-edge content.
 */
@Composable
internal fun FullscreenDialogWindowConfig() {
    // SideEffect runs after every successful composition, so these window settings are applied
    // again on each recomposition. The cast succeeds only when this view belongs to a Compose
    // Dialog; anywhere else the block does nothing.
    val view = LocalView.current
    SideEffect {
        (view.parent as? DialogWindowProvider)?.window?.apply {
            setDimAmount(0f)
            setBackgroundDrawableResource(android.R.color.transparent)
            // FLAG_LAYOUT_NO_LIMITS lets the window extend under the system bars, and the
            // MATCH_PARENT layout fills the screen.
            addFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            setLayout(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The attributes are assigned back so the window applies the changed cutout mode,
                // letting content draw into short-edge display cutouts on API 28 and later.
                attributes = attributes.also {
                    it.layoutInDisplayCutoutMode =
                        android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
        }
    }
}

// ---------- Ad iframe overlay ----------

@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun AdIframeOverlay(
    url: String?,
    onClose: () -> Unit,
    playableHeightDp: Float? = null,
    playableBorderColor: String = "#262626"
) {
    val context = LocalContext.current
    // The countdown starts at 5 and the ring progress at 1; neither changes until the page reports
    // it has loaded.
    val adCountdown = remember { mutableStateOf(5) }
    val ringProgress = remember { Animatable(1f) }
    val adPageLoaded = remember { mutableStateOf(false) }

    // Start countdown after the ad page finishes loading.
    LaunchedEffect(adPageLoaded.value) {
        if (!adPageLoaded.value) return@LaunchedEffect
        // The ring animation runs as a child coroutine alongside the countdown. For example, with
        // the page loaded at 0 s the counter reads 4 at 1 s and reaches 0 at 5 s, which reveals
        // the close button and enables back.
        launch { animateAdIframeRing(ringProgress) }
        repeat(5) {
            delay(1000L)
            adCountdown.value = adCountdown.value - 1
        }
    }

    // For bottom sheet mode (non-fullscreen playable)
    val isBottomSheet = playableHeightDp != null

    // Hide system bars while the ad is shown
    val view = LocalView.current
    DisposableEffect(Unit) {
        // Uses the dialog's window when hosted in a Dialog, otherwise the Activity's window; if
        // neither is found, the bars are left alone.
        val window = (view.parent as? DialogWindowProvider)?.window
            ?: (view.context as? Activity)?.window
        if (window != null) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            WindowCompat.getInsetsController(window, view).apply {
                // Hidden bars can still be shown briefly by swiping.
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
        }
        // A DisposableEffect block must end with a disposal result, so whatever
        // WindowInsetsRestoreEffect returns runs when this overlay leaves composition.
        WindowInsetsRestoreEffect(window, view)
    }

    BackHandler {
        // Back presses are consumed but ignored until the countdown reaches 0.
        if (adCountdown.value <= 0) onClose()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x80000000)),
        contentAlignment = if (isBottomSheet) Alignment.BottomCenter else Alignment.TopStart
    ) {
        // In bottom-sheet mode the column has playableHeightDp height and rounded top corners; the
        // !! holds because isBottomSheet means playableHeightDp is non-null.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (isBottomSheet) Modifier.height(playableHeightDp!!.dp)
                    else Modifier.fillMaxSize()
                )
                .then(
                    if (isBottomSheet) Modifier.clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                    else Modifier
                )
                .background(Color.Transparent)
        ) {
            // Drag handle bar — only shown for bottom sheet mode
            if (isBottomSheet) SheetHandle(ColorUtil.parseColor(playableBorderColor))

            Box(
                modifier = Modifier.fillMaxSize().weight(1f, fill = false),
                contentAlignment = Alignment.TopStart
            ) {
                if (url != null) {
                    // The factory runs only once, so the WebView loads the URL it was created
                    // with; the client receives adPageLoaded, the flag that starts the countdown.
                    AndroidView(
                        factory = { ctx ->
                            pageWebView(ctx, AdIframeWebViewClient(adPageLoaded, url, context)).apply {
                                // An HTTPS ad page may not load plain-HTTP subresources.
                                settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                loadUrl(url)
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        onRelease = { webView -> webView.destroy() }
                    )
                }

                // The spinner covers the WebView until the page reports it has loaded, and it
                // stays up when there is no URL.
                if (url == null || !adPageLoaded.value) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CircularProgressIndicator(color = Color.White)
                            Text(
                                "Loading ad...",
                                color = Color.White,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }

                if (adCountdown.value <= 0) {
                    CloseButton(onClose, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp))
                } else {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(16.dp)
                            .size(32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            val strokeWidth = 3.dp.toPx()
                            // The circle fills the 32dp box, and the arc is inset by half the
                            // stroke so the stroke stays inside the box; with a 3dp stroke the arc
                            // box is 29dp.
                            val radius = size.minDimension / 2
                            drawCircle(Color(0x66000000), radius = radius, center = center)
                            val arcSize = size.minDimension - strokeWidth
                            // The arc always ends at 12 o'clock: with progress 1 it starts at -90
                            // degrees and sweeps 360, while at 0.5 it starts at 90 and sweeps 180,
                            // ending at 270, which is -90.
                            drawArc(
                                color = Color.White,
                                startAngle = -90f + 360f * (1f - ringProgress.value),
                                sweepAngle = 360f * ringProgress.value,
                                useCenter = false,
                                topLeft = Offset(strokeWidth / 2, strokeWidth / 2),
                                size = Size(arcSize, arcSize),
                                style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                            )
                        }
                        Text(adCountdown.value.toString(), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}

// ---------- Helpers ----------
private fun handleClose(onClose: () -> Unit) {
    // Every close path goes through this one function.
    onClose()
}

internal fun handleGameSelect(
    scope: CoroutineScope,
    menuId: MutableState<String?>,
    simulaContext: SimulaContextValue,
    selectedGameId: MutableState<String?>,
    adFetched: MutableState<Boolean>,
    currentAdId: MutableState<String?>,
    gameId: String,
    gameName: String
) {
    // A click is tracked only when the catalog gave a menu id and the game has a non-blank name;
    // the request is launched so that selecting does not wait for it.
    menuId.value?.let { id ->
        if (gameName.isNotBlank()) {
            scope.launch { SimulaApiClient.trackMenuGameClick(id, gameName, simulaContext.apiKey) }
        }
    }
    selectedGameId.value = gameId
    // A new game starts with no ad shown and no ad id, so an ad id from an earlier game cannot be
    // reused.
    adFetched.value = false
    currentAdId.value = null
}

internal fun handleAdIdReceived(currentAdId: MutableState<String?>, adId: String) {
    // Records the ad id that handleIframeClose uses to fetch an ad when the game is closed.
    currentAdId.value = adId
}

internal fun handleIframeClose(
    scope: CoroutineScope,
    adFetched: MutableState<Boolean>,
    currentAdId: MutableState<String?>,
    adLoading: MutableState<Boolean>,
    selectedGameId: MutableState<String?>,
    adIframeUrl: MutableState<String?>,
    onClose: () -> Unit
) {
    // The ad fetch is tried only when no ad has been shown for this game and an ad id was
    // received; otherwise the game closes straight through onClose.
    if (!adFetched.value) {
        val adId = currentAdId.value
        if (adId != null) {
            // Setting adLoading before clearing the game keeps MiniGameMenu composed and moves it
            // straight to the ad overlay spinner, so the menu dialog does not flash in between.
            adLoading.value = true
            selectedGameId.value = null
            scope.launch {
                try {
                    val url = SimulaApiClient.fetchAdForMinigame(adId)
                    // adLoading is false once the loading overlay was dismissed; a late ad is dropped.
                    if (url != null && adLoading.value) {
                        adIframeUrl.value = url
                        adFetched.value = true
                    }
                } catch (_: Exception) {}
                // Reached both when the fetch threw and when it returned null; either way no ad
                // will be shown, so drop the spinner and close everything, unless the dismissal
                // already did.
                if (adIframeUrl.value == null && adLoading.value) {
                    adLoading.value = false
                    handleClose(onClose)
                }
            }
        } else {
            selectedGameId.value = null
            handleClose(onClose)
        }
    } else {
        selectedGameId.value = null
        handleClose(onClose)
    }
}

internal fun handleAdIframeClose(adIframeUrl: MutableState<String?>, adLoading: MutableState<Boolean>, onClose: () -> Unit) {
    // Clearing both flags removes the ad overlay. A fetch still running in handleIframeClose then
    // sees adLoading as false and drops its result.
    adIframeUrl.value = null
    adLoading.value = false
    handleClose(onClose)
}

/**
 * Splits on single spaces, skips empty pieces from repeated spaces and keeps at most two letters:
 * "ada  lovelace king" gives "AL", and an empty name gives an empty string.
 */
internal fun getInitials(name: String): String =
    name.split(" ").mapNotNull { it.firstOrNull()?.uppercaseChar()?.toString() }.take(2).joinToString("")
