/*
 * Disposal handle for a Compose DisposableEffect. When the effect leaves composition, it shows the
 * system bars again.
 */
package ad.simula.ad.sdk.minigame

import android.view.View
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class WindowInsetsRestoreEffect(
    private val window: Window?,
    private val view: View
) : DisposableEffectResult {
    override fun dispose() {
        // If there is no window, disposal does nothing.
        window?.let {
            WindowCompat.getInsetsController(it, view).show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
