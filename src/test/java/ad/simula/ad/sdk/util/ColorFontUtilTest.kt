/*
 * Checks how ColorUtil reads CSS color strings from a theme and how FontUtil picks a Compose font
 * family from a CSS font list.
 */
package ad.simula.ad.sdk.util

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import org.junit.Assert.assertEquals
import org.junit.Test

class ColorFontUtilTest {
    @Test
    fun parseColorReadsTheThemesCssFormsAndFallsBackToBlack() {
        assertEquals(Color(0xFF262626), ColorUtil.parseColor("#262626"))
        // Three-digit hex doubles each digit, so FA0 reads as FFAA00.
        assertEquals(Color(0xFFFFAA00), ColorUtil.parseColor("#FA0"))
        assertEquals(Color(0xFF0B0B0F), ColorUtil.parseColor("rgb(11, 11, 15)"))
        // Alpha 0.75 of 255 is 191.25, which becomes 191.
        assertEquals(Color(255, 255, 255, 191), ColorUtil.parseColor("rgba(255, 255, 255, 0.75)"))
        // Channels outside 0 to 255 are clamped: 300 becomes 255 and -4 becomes 0.
        assertEquals(Color(255, 0, 0, 0), ColorUtil.parseColor("rgba(300, -4, 0, 0)"))
        for (bad in listOf("", "white", "#12345", "#ggg", "rgb(1, 2)", "rgba(1, 2, x, 1)")) {
            assertEquals(bad, Color.Black, ColorUtil.parseColor(bad))
        }
    }

    @Test
    fun parseFontTakesTheFirstGenericFamilyOfTheList() {
        // system-ui is the first generic name here and maps to the default family ahead of
        // sans-serif.
        assertEquals(FontFamily.Default, FontUtil.parseFont("Inter, system-ui, sans-serif"))
        assertEquals(FontFamily.SansSerif, FontUtil.parseFont("Inter, sans-serif, serif"))
        // Quotes and letter case are ignored.
        assertEquals(FontFamily.Serif, FontUtil.parseFont("'Georgia', \"SERIF\""))
        assertEquals(FontFamily.Monospace, FontUtil.parseFont("Menlo,monospace"))
        assertEquals(FontFamily.Cursive, FontUtil.parseFont("cursive"))
        assertEquals(FontFamily.Default, FontUtil.parseFont("Inter"))
    }
}
