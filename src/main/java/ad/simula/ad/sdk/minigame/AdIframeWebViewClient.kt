/*
 * Connects the ad iframe WebView to shared state. It sets the page-loaded flag when a page
 * finishes loading and passes each navigation request to AdClickHandler along with the ad's target
 * URL.
 */
package ad.simula.ad.sdk.minigame

import ad.simula.ad.sdk.util.AdClickHandler
import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

class AdIframeWebViewClient(
    private val adPageLoaded: MutableState<Boolean>,
    private val targetUrl: String,
    private val context: Context
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        adPageLoaded.value = true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // If the request or its URL is null, this returns false and the WebView loads the
        // navigation itself.
        val requestUrl = request?.url?.toString() ?: return false
        // If the handler returns true, the WebView cancels the load; if it returns false, the load
        // continues.
        return AdClickHandler.handleUrl(requestUrl, targetUrl, context)
    }
}
