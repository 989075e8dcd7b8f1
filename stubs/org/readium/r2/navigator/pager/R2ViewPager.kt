// Stand-in for Readium 2.x's resource pager: a plain androidx ViewPager.
package org.readium.r2.navigator.pager

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

class R2ViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs)
