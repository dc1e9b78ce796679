/*
 * Prepares an optional window for the interstitial in one configure call: no dimming, a
 * transparent background, a full-size layout that may extend past the screen bounds, and, on
 * Android P and later, drawing into short-edge cutouts.
 */
package ad.simula.ad.sdk.minigame

import android.os.Build
import android.view.Window
import android.view.WindowManager

/**
 * Configure the interstitial window to draw transparently over the full screen,
 * including the display cutout area.
 */
internal class MiniGameInterstitialWindowConfigurer(
    private val interstitialWindow: Window?,
) {
    fun configure() {
        interstitialWindow?.apply {
            setDimAmount(0f)
            setBackgroundDrawableResource(android.R.color.transparent)
            @Suppress("DEPRECATION")
            addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Assigning attributes back makes the window manager apply the changed cutout
                // mode; editing the returned params alone would not reach the window.
                attributes = attributes.also {
                    it.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
        }
    }
}
