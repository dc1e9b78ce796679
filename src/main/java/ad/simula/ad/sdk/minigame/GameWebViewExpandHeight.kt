/*
 * Animates a shared Compose height value up to the screen height with a spring, suspending the
 * caller until it settles.
 */
package ad.simula.ad.sdk.minigame

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * Springs the hosted-game WebView to the full screen height.
 */
internal class GameWebViewExpandHeight(
    private val animatedHeightDp: Animatable<Float, AnimationVector1D>,
    private val screenHeightDp: Float,
) {
    suspend fun run() {
        // A damping ratio below 1 lets the height overshoot the screen height and bounce back
        // before resting.
        animatedHeightDp.animateTo(
            targetValue = screenHeightDp,
            animationSpec = spring(
                dampingRatio = 0.5f,
                stiffness = 300f,
            ),
        )
    }
}
