package ad.simula.ad.sdk.provider

import ad.simula.ad.sdk.model.SimulaContextValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

private val LocalSimula = staticCompositionLocalOf<SimulaContextValue> {
    error("useSimula() must be called inside SimulaProvider")
}

/**
 * Wraps a host app's content; the SDK's composables inside it read the API key through useSimula().
 */
@Composable
fun SimulaProvider(apiKey: String, content: @Composable () -> Unit) {
    val value = remember(apiKey) { SimulaContextValue(apiKey) }
    CompositionLocalProvider(LocalSimula provides value, content = content)
}

@Composable
fun useSimula(): SimulaContextValue = LocalSimula.current
