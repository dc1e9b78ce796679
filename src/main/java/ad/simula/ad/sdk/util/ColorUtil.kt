package ad.simula.ad.sdk.util

import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt

object ColorUtil {
    private val rgbFunction = Regex("""rgba?\(([^)]*)\)""")

    /**
     * Reads a CSS colour: "#rgb", "#rrggbb", "rgb(r, g, b)" or "rgba(r, g, b, a)" with a from 0 to 1.
     * Anything else gives black.
     */
    fun parseColor(value: String): Color {
        val css = value.trim().lowercase()
        if (css.startsWith("#")) {
            val hex = css.drop(1)
            val full = if (hex.length == 3) hex.map { "$it$it" }.joinToString("") else hex
            val rgb = full.takeIf { it.length == 6 }?.toLongOrNull(16)
            if (rgb != null) return Color(0xFF000000 or rgb)
        }
        val parts = rgbFunction.matchEntire(css)?.groupValues?.get(1)?.split(",")?.map { it.trim().toFloatOrNull() }
        if (parts != null && parts.size in 3..4 && parts.all { it != null }) {
            val channels = parts.take(3).map { it!!.roundToInt().coerceIn(0, 255) }
            val alpha = ((parts.getOrNull(3) ?: 1f) * 255).roundToInt().coerceIn(0, 255)
            return Color(channels[0], channels[1], channels[2], alpha)
        }
        return Color.Black
    }
}
