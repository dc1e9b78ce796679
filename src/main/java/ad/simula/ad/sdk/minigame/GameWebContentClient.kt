/*
 * Reports the game page as loaded once its content becomes visible, and passes each link
 * navigation to AdClickHandler along with the page URL and context.
 */
package ad.simula.ad.sdk.minigame

import ad.simula.ad.sdk.util.AdClickHandler

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class GameWebContentClient(
    private val onPageFinished: () -> Unit,
    private val pageUrl: String,
    private val context: Context,
) : WebViewClient() {

    // The page counts as finished once its content is committed visible.
    override fun onPageCommitVisible(view: WebView?, url: String?) {
        onPageFinished()
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // With no request or URL, returning false lets the WebView load it itself.
        val url = request?.url?.toString() ?: return false
        return AdClickHandler.handleUrl(url, pageUrl, context)
    }
}
