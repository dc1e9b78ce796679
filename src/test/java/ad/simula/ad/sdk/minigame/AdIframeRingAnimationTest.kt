/*
 * Checks that animateAdIframeRing drains a ring from a partial value of 0.4 to zero over five
 * seconds, using a fake frame clock that advances 16 ms on each frame request.
 */
package ad.simula.ad.sdk.minigame

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MonotonicFrameClock
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class AdIframeRingAnimationTest {
    @Test
    fun ringDrainsToZeroInFiveSecondsEvenFromAPartStart() {
        var frameNanos = 0L
        val frames = object : MonotonicFrameClock {
            override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R {
                frameNanos += 16_000_000L
                return onFrame(frameNanos)
            }
        }
        val ring = Animatable(0.4f)
        runBlocking(frames) { animateAdIframeRing(ring) }
        assertEquals(0f, ring.value)
        // Elapsed frame time in seconds: five seconds is about 313 frames of 16 ms, and the result
        // must be within 50 ms of five.
        assertEquals(5.0, frameNanos / 1e9, 0.05)
    }
}
