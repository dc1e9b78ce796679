package ad.simula.ad.sdk.minigame

import android.view.View
import android.view.Window

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Cleanup for the game WebView. Shows the system bars again once it is disposed.
 */
internal class GameWebViewShowSystemBarsOnDispose(
    private val window: Window?,
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null window nothing is restored, and the bars keep whatever state they had.
        window?.let {
            WindowCompat.getInsetsController(it, view)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
