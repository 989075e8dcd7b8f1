// Stand-in for Readium 2.x's navigator web view: a plain WebView (the navigator is a renderer, not
// rebuilt here) that applies a reading property to its page as a CSS custom property.
package org.readium.r2.navigator

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import org.json.JSONObject

open class R2BasicWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    /** Sets the CSS custom property [key] (e.g. --USER__fontSize) to [value] on the document root. */
    fun setProperty(key: String, value: String) {
        evaluateJavascript(
            "document.documentElement.style.setProperty(${JSONObject.quote(key)}, ${JSONObject.quote(value)});",
            null
        )
    }
}
