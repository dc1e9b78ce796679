package ad.simula.ad.sdk.util

import androidx.compose.ui.text.font.FontFamily

object FontUtil {
    private val genericFamilies = mapOf(
        "serif" to FontFamily.Serif,
        "sans-serif" to FontFamily.SansSerif,
        "monospace" to FontFamily.Monospace,
        "cursive" to FontFamily.Cursive,
        "system-ui" to FontFamily.Default
    )

    /**
     * Reads a CSS font-family list and gives the first generic family in it; named families such as
     * "Inter" ship no font here and are skipped. A list without one gives the default family.
     */
    fun parseFont(value: String): FontFamily =
        value.split(",")
            .map { it.trim().trim('"', '\'').lowercase() }
            .firstNotNullOfOrNull { genericFamilies[it] }
            ?: FontFamily.Default
}
