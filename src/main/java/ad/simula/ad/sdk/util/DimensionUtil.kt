/*
 * Turns loosely typed size and offset values, which may be null, strings or numbers, into the
 * sealed ParsedDimension and ParsedOffset types, and applies a parsed width to a Compose Modifier.
 * parseDimension never fails, because anything it cannot read becomes Fill, while parseOffset
 * returns null instead. For numbers, values below 1 are fractions and values of 1 and up are dp.
 * Strings ending in % are divided by 100.
 */
package ad.simula.ad.sdk.util

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Worked cases: "50%" gives Percentage(0.5), " 120 " gives Pixels(120.dp), and "0.5" as a string
 * gives Pixels(0.5.dp), since strings are never read as fractions.
 */
fun parseDimension(input: Any?): ParsedDimension {
    if (input == null) return ParsedDimension.Fill

    // Handle string input
    if (input is String) {
        val trimmed = input.trim()
        if (trimmed.isEmpty() || trimmed == "auto") return ParsedDimension.Fill

        // An out-of-range value such as "150%" skips this branch, and then fails toFloatOrNull
        // below, ending as Fill.
        if (trimmed.endsWith("%")) {
            val percent = trimmed.removeSuffix("%").toFloatOrNull()
            // Percentages are only valid in the interval (0, 100].
            if (percent != null && percent > 0f && percent <= 100f)
                return ParsedDimension.Percentage(percent / 100f)
        }

        val px = trimmed.toFloatOrNull()
        if (px != null && px > 0f) return ParsedDimension.Pixels(px.dp)
    }

    // Handle numeric types
    if (input is Number) {
        val f = input.toFloat()
        // The number 0.25 gives Percentage(0.25), 1 gives Pixels(1.dp), and 0 or negatives fall
        // through to Fill.
        if (f > 0f && f < 1f) return ParsedDimension.Percentage(f)
        if (f >= 1f) return ParsedDimension.Pixels(f.dp)
    }

    // Fallback
    return ParsedDimension.Fill
}

/**
 * Fill and Percentage both use fillMaxWidth, with Fill at the default fraction of 1.
 */
fun Modifier.applyWidth(dimension: ParsedDimension): Modifier = when (dimension) {
    is ParsedDimension.Fill       -> fillMaxWidth()
    is ParsedDimension.Percentage -> fillMaxWidth(dimension.fraction)
    is ParsedDimension.Pixels     -> width(dimension.dp)
}

/**
 * Unlike parseDimension, strings are not trimmed and have no range check, so "-20%" gives
 * Percentage(-0.2) and "-5" gives Fixed(-5.dp).
 */
fun parseOffset(value: Any?): ParsedOffset? {
    if (value == null) return null

    if (value is String && value.endsWith("%")) {
        val percent = value.removeSuffix("%").toFloatOrNull()
        if (percent != null) return ParsedOffset.Percentage(percent / 100f)
    }

    if (value is String) {
        val px = value.toFloatOrNull()
        if (px != null) return ParsedOffset.Fixed(px.dp)
    }

    if (value is Number) {
        val f = value.toFloat()
        // The number 0.3 gives Percentage(0.3) and 24 gives Fixed(24.dp), while negative numbers
        // reach the null return.
        if (f >= 0f && f < 1f) return ParsedOffset.Percentage(f)
        if (f >= 1f)     return ParsedOffset.Fixed(f.dp)
        if (f == 0f)     return ParsedOffset.Fixed(0.dp)
    }

    return null
}

/** A width or height: the whole space, a fraction of it, or a fixed size in dp. */
sealed class ParsedDimension {
    object Fill : ParsedDimension()
    data class Percentage(val fraction: Float) : ParsedDimension()
    data class Pixels(val dp: Dp) : ParsedDimension()
}

/** An offset: a fraction of the space, or a fixed distance in dp. */
sealed class ParsedOffset {
    data class Percentage(val fraction: Float) : ParsedOffset()
    data class Fixed(val dp: Dp) : ParsedOffset()
}
