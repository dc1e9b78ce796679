/*
 * Acts as the cleanup of a Compose disposable effect: when the interstitial leaves composition, it
 * asks the activity window's insets controller to show the system bars again.
 */
package ad.simula.ad.sdk.minigame

import android.view.View
import android.view.Window

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Restore the activity's system bars when the interstitial closes.
 */
internal class MiniGameInterstitialShowSystemBarsOnDispose(
    private val activityWindow: Window?,
    private val activityView: View,
) : DisposableEffectResult {
    override fun dispose() {
        // With no window, disposal does nothing.
        activityWindow?.let {
            WindowCompat.getInsetsController(it, activityView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
