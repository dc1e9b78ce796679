package ad.simula.ad.sdk.example

import ad.simula.ad.sdk.minigame.MiniGameMenu
import ad.simula.ad.sdk.network.SimulaApiClient
import ad.simula.ad.sdk.provider.SimulaProvider
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * A host app's screen: the provider around a menu opened from state. The base URL of the ad service
 * comes from the intent, here the stand-in in stubs/.
 */
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SimulaApiClient.baseUrl = intent.getStringExtra("baseUrl") ?: "http://127.0.0.1:8787"
        setContent {
            val menuOpen = remember { mutableStateOf(true) }
            SimulaProvider(apiKey = "example-key") {
                Button(onClick = { menuOpen.value = true }) { Text("Play a game") }
                MiniGameMenu(
                    isOpen = menuOpen.value,
                    onClose = { menuOpen.value = false },
                    charName = "Ada Lovelace",
                    charID = "ada",
                    charImage = SimulaApiClient.baseUrl + "/ada.png",
                    maxGamesToShow = 3
                )
            }
        }
    }
}
