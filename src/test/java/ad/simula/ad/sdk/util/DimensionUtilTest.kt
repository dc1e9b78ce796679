/*
 * Checks parseDimension and parseOffset, which turn a layout value, given as a percent string,
 * number string or number, into a fraction, a dp size or a fallback.
 */
package ad.simula.ad.sdk.util

import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DimensionUtilTest {
    @Test
    fun parseDimensionReadsPercentStringsAndDpAndFallsBackToFill() {
        assertEquals(ParsedDimension.Percentage(0.5f), parseDimension("50%"))
        assertEquals(ParsedDimension.Percentage(1f), parseDimension(" 100% "))
        assertEquals(ParsedDimension.Pixels(320.dp), parseDimension("320"))
        assertEquals(ParsedDimension.Pixels(0.5.dp), parseDimension("0.5"))
        // Zero, negative, over-100-percent, non-numeric and non-number values, null included, all
        // fall back to Fill.
        for (fill in listOf(null, "", "auto", "tall", "0%", "150%", "0", "-20", 0, -3, true)) {
            assertEquals("$fill", ParsedDimension.Fill, parseDimension(fill))
        }
    }

    @Test
    fun parseDimensionTakesNumbersBelowOneAsFractions() {
        // Numbers below one are read as fractions, so 0.5 is half; 1 already counts as 1 dp.
        assertEquals(ParsedDimension.Percentage(0.5f), parseDimension(0.5))
        assertEquals(ParsedDimension.Pixels(1.dp), parseDimension(1))
        assertEquals(ParsedDimension.Pixels(320.dp), parseDimension(320f))
    }

    @Test
    fun parseOffsetKeepsUnboundedPercentsAndNegativeStringsButNotNegativeNumbers() {
        // Unlike dimensions, offsets keep percents above 100, so 150% becomes 1.5.
        assertEquals(ParsedOffset.Percentage(1.5f), parseOffset("150%"))
        assertEquals(ParsedOffset.Fixed((-10).dp), parseOffset("-10"))
        assertEquals(ParsedOffset.Percentage(0.25f), parseOffset(0.25))
        // Zero is below one, so it reads as a zero fraction rather than 0 dp.
        assertEquals(ParsedOffset.Percentage(0f), parseOffset(0))
        assertEquals(ParsedOffset.Fixed(12.dp), parseOffset(12))
        // A negative number gives no offset, though the negative string above gave a fixed one.
        assertNull(parseOffset(-5))
        assertNull(parseOffset("left"))
        assertNull(parseOffset(null))
    }
}
