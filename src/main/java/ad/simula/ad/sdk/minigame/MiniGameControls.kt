/*
 * Two small pieces used by the menu and the game screens: a close button that only forwards taps
 * to onClose, and the bar at the top of a bottom sheet. The sheet bar takes both its colour and a
 * modifier from the caller, which is how GameWebView attaches dragging to it.
 */
package ad.simula.ad.sdk.minigame

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A round close button, white on a dark disc so it reads over any page. */
@Composable
internal fun CloseButton(onClose: () -> Unit, modifier: Modifier = Modifier) {
    // The background comes after size, so the 40% black disc is exactly 32 dp across.
    IconButton(
        onClick = onClose,
        modifier = modifier
            .size(32.dp)
            .background(Color(0x66000000), CircleShape)
    ) {
        // "Close" is the label screen readers announce for this button.
        Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
    }
}

/** The top bar of a bottom sheet with its drag handle. */
@Composable
internal fun SheetHandle(sheetColor: Color, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a draggable attached by the caller covers the whole
    // bar, padding included.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(sheetColor)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // A 40 by 4 dp pill in white at 30% alpha, centred in the bar.
        Box(
            modifier = Modifier
                .width(40.dp)
                .height(4.dp)
                .background(Color.White.copy(alpha = 0.3f), RoundedCornerShape(2.dp))
        )
    }
}
