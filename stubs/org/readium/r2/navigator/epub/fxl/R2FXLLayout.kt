// Stand-in for Readium 2.x's fixed-layout page container: a plain FrameLayout.
package org.readium.r2.navigator.epub.fxl

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class R2FXLLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
