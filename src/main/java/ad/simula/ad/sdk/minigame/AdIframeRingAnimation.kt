/*
 * Animates a ring progress value linearly down to zero over five seconds and suspends the caller
 * until the animation finishes or is cancelled.
 */
package ad.simula.ad.sdk.minigame

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

suspend fun animateAdIframeRing(ringProgress: Animatable<Float, AnimationVector1D>) {
    // The animation starts from the Animatable's current value. For example, from 1f the value
    // drops by 0.2 each second.
    ringProgress.animateTo(
        targetValue = 0f,
        animationSpec = tween(
            durationMillis = 5000,
            easing = LinearEasing
        )
    )
}
