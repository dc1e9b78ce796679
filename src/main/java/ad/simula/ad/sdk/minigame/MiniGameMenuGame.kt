/*
 * Hosts the selected mini game in a fullscreen dialog WebView and routes the game's callbacks into
 * state holders owned by the caller. The game reports an ad id, which is stored in currentAdId. It
 * also reports its size, which is stored in lastGameHeightDp and lastGameWasBottomSheet, the
 * same-named parameters MiniGameMenuAdIframe reads. Closing passes the scope and the ad, loading,
 * selection and iframe URL state to handleIframeClose.
 */
package ad.simula.ad.sdk.minigame

import ad.simula.ad.sdk.model.Message
import ad.simula.ad.sdk.model.MiniGameTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

@Composable
fun MiniGameMenuGame(
    theme: MiniGameTheme,
    charID: String,
    charName: String,
    charImage: String,
    messages: List<Message>,
    delegateChar: Boolean,
    scope: CoroutineScope,
    onClose: () -> Unit,
    charDesc: String?,
    selectedGameId: MutableState<String?>,
    menuId: MutableState<String?>,
    adFetched: MutableState<Boolean>,
    currentAdId: MutableState<String?>,
    adLoading: MutableState<Boolean>,
    adIframeUrl: MutableState<String?>,
    lastGameHeightDp: MutableState<Float?>,
    lastGameWasBottomSheet: MutableState<Boolean>
) {
    FullscreenDialogWindowConfig()

    // selectedGameId must be set before this composable runs; if it is null, this throws a
    // NullPointerException.
    val gameId = selectedGameId.value!!
    val borderColor = theme.playableBorderColor ?: "#262626"

    // Keyed only on scope and onClose, so the state holders captured here stay the ones from when
    // the callback was first built.
    val onExit = remember(scope, onClose) {
        {
            handleIframeClose(
                scope = scope,
                adFetched = adFetched,
                currentAdId = currentAdId,
                adLoading = adLoading,
                selectedGameId = selectedGameId,
                adIframeUrl = adIframeUrl,
                onClose = onClose
            )
        }
    }

    // Remembered without keys, so the same lambda is kept for as long as this composable stays in
    // composition.
    val handleAdIdReceived = remember {
        { adId: String -> handleAdIdReceived(currentAdId, adId) }
    }

    // Each resize overwrites both values. For example, a 400 dp bottom sheet stores 400f and true.
    val handleSizeChanged = remember {
        { heightDp: Float, isBottomSheet: Boolean ->
            lastGameHeightDp.value = heightDp
            lastGameWasBottomSheet.value = isBottomSheet
        }
    }

    GameWebView(
        gameId = gameId,
        charID = charID,
        charName = charName,
        charImage = charImage,
        messages = messages,
        delegateChar = delegateChar,
        onClose = onExit,
        onAdIdReceived = handleAdIdReceived,
        charDesc = charDesc,
        menuId = menuId.value,
        playableHeight = theme.playableHeight,
        playableBorderColor = borderColor,
        onSizeChanged = handleSizeChanged
    )
}
