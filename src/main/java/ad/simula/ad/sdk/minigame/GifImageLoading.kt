package ad.simula.ad.sdk.minigame

import android.content.Context
import coil.ImageLoader
import coil.request.ImageRequest
import kotlinx.coroutines.CancellationException

/**
 * Returns the loader's result, or Unit when building or executing throws; cancellation propagates.
 */
suspend fun loadGifImage(
    context: Context,
    url: String,
    gifImageLoader: ImageLoader
): Any = try {
    val request = ImageRequest.Builder(context)
        .data(url)
        .build()
    gifImageLoader.execute(request)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Unit
}
