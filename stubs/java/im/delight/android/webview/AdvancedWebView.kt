// Stand-in for im.delight.android.webview.AdvancedWebView (the library can't be had from the
// registry), written from its callers: the activity_nwjs layout and NWJSActivity.
package im.delight.android.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * A WebView with the one extra setting NWJSActivity uses.
 */
open class AdvancedWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    /** Lets an https page load http content (and the reverse), or forbids it. */
    fun setMixedContentAllowed(allowed: Boolean) {
        settings.mixedContentMode =
            if (allowed) WebSettings.MIXED_CONTENT_ALWAYS_ALLOW else WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }
}
