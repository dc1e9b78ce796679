package ad.simula.ad.sdk.minigame

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Snaps the hosted-game WebView to an exact height without animation.
 */
internal class GameWebViewSnapHeight(
    private val animatedHeightDp: Animatable<Float, AnimationVector1D>,
    private val newHeight: Float,
) {
    suspend fun run() {
        // Cancels any running animation on the same Animatable, such as the expand spring.
        animatedHeightDp.snapTo(newHeight)
    }
}
