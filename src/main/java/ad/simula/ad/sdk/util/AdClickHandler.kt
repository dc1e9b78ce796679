/*
 * Decides where a click inside an ad's web view should go, given the requested URL and the URL of
 * the ad's iframe. handleUrl returns false when the web view should load the page itself, which
 * happens for the iframe's own URL and for any URL on the same host. It returns true when it has
 * handled the URL outside the web view. Non-http(s) schemes are launched as intents. Play Store
 * links become market deep links that fall back to a Custom Tab, and every other URL opens in a
 * Custom Tab that falls back to a plain browser intent. resolveActivity supplies an Activity
 * context for these launches, and the object keeps no state.
 */
package ad.simula.ad.sdk.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent

object AdClickHandler {
    
    fun isPlayStoreUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        
        if (uri.scheme == "market") {
            return true
        }
        
        if (uri.host == "play.google.com" && uri.path?.startsWith("/store") == true) {
            return true
        }
        
        return false
    }
    
    fun createPlayStoreIntent(url: String): Intent {
        val uri = Uri.parse(url)
        
        if (uri.scheme == "https" && uri.host == "play.google.com") {
            val packageId = uri.getQueryParameter("id")
            if (packageId != null) {
                // Play Store deep link
                val marketUri = Uri.parse("market://details?id=$packageId")
                return Intent(Intent.ACTION_VIEW, marketUri)
            }
        }
        
        // Fallback to the original URL
        return Intent(Intent.ACTION_VIEW, Uri.parse(url))
    }
    
    /**
     * Unwraps the ContextWrapper chain through baseContext until an Activity turns up, and returns
     * null once the chain reaches a context that is not a wrapper.
     */
    private fun resolveActivity(context: Context): Activity? {
        var ctx: Context? = context
        while (ctx is ContextWrapper) {
            if (ctx is Activity) {
                return ctx
            }
            ctx = ctx.baseContext
        }
        return null
    }

    fun handleUrl(requestUrl: String, iframeUrl: String, context: Context): Boolean {
        val uri = Uri.parse(requestUrl)
        
        
        // Ensure we have an activity context for launching intents
        val launchContext: Context = resolveActivity(context) ?: context
        
        // The iframe's own URL is never intercepted.
        if (requestUrl == iframeUrl) {
            return false
        }

        // Every non-http(s) scheme is reported as handled, even when no app can open it, because
        // ActivityNotFoundException is swallowed.
        if (uri.scheme != "http" && uri.scheme != "https") {
            try {
                if (uri.scheme == "intent") {
                    val intent = Intent.parseUri(requestUrl, Intent.URI_INTENT_SCHEME)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    // Clearing component and selector and masking out the four URI-grant flags
                    // leaves the intent to be resolved by its action, data and categories alone,
                    // with no URI permission grants.
                    intent.component = null
                    intent.selector = null
                    intent.flags = intent.flags and (
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                    ).inv()
                    launchContext.startActivity(intent)
                } else {
                    launchContext.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            } catch (_: ActivityNotFoundException) {  }
            return true
        }
        
        // Parse the original iframe URL to get its domain
        val originalUri = Uri.parse(iframeUrl)
        val originalDomain = originalUri.host
        val requestDomain = uri.host
        
        // Same-host navigation stays in the web view; two URLs with no host also compare equal
        // here.
        if (originalDomain == requestDomain) {
            return false
        }
        
        if (isPlayStoreUrl(requestUrl)) {
            try {
                val playStoreIntent = createPlayStoreIntent(requestUrl)
                launchContext.startActivity(playStoreIntent)
            } catch (e: ActivityNotFoundException) {
                // When no app handles the market intent, the page opens in a Custom Tab instead.
                openInCustomTab(launchContext, uri)
            }
            return true
        }
        
        openInCustomTab(launchContext, uri)
        return true
    }
    
    /**
     * Any exception from the Custom Tab launch falls back to a plain VIEW intent, and if that
     * finds no activity the click is dropped silently.
     */
    private fun openInCustomTab(context: Context, uri: Uri) {
        try {
            val customTabsIntent = CustomTabsIntent.Builder()
                .build()
            customTabsIntent.launchUrl(context, uri)
        } catch (e: Exception) {
            // Final fallback to browser
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {  }
        }
    }
}
