/*
 * Shows the ad iframe in a fullscreen dialog overlay. The overlay's height comes from the last
 * game only when that game was shown as a bottom sheet. Closing passes the shared URL and loading
 * state to handleAdIframeClose.
 */
package ad.simula.ad.sdk.minigame

import ad.simula.ad.sdk.model.MiniGameTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun MiniGameMenuAdIframe(
    onClose: () -> Unit,
    theme: MiniGameTheme,
    adIframeUrl: MutableState<String?>,
    adLoading: MutableState<Boolean>,
    lastGameWasBottomSheet: MutableState<Boolean>,
    lastGameHeightDp: MutableState<Float?>
) {
    FullscreenDialogWindowConfig()

    // Remembered per onClose, so the overlay receives the same callback instance across
    // recompositions.
    val onExit = remember(onClose) { { handleAdIframeClose(adIframeUrl, adLoading, onClose) } }

    // For a game that was not shown as a bottom sheet, this passes null instead of the stored
    // height.
    val heightDp = if (lastGameWasBottomSheet.value) {
        lastGameHeightDp.value
    } else null

    AdIframeOverlay(
        url = adIframeUrl.value,
        onClose = onExit,
        playableHeightDp = heightDp,
        playableBorderColor = theme.playableBorderColor ?: "#262626"
    )
}
