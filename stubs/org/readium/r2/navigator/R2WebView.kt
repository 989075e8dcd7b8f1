// Stand-in for Readium 2.x's reflowable-page web view: an R2BasicWebView, nothing more.
package org.readium.r2.navigator

import android.content.Context
import android.util.AttributeSet

class R2WebView(context: Context, attrs: AttributeSet?) : R2BasicWebView(context, attrs)
