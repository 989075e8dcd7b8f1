/*
 * Replaces the button's own show and hide with plain visibility changes, so the sheet library's
 * calls show or hide it at once.
 */
package com.lanredor.android.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.gordonwong.materialsheetfab.AnimatedFab

/** The catalogs button that turns into the sheet of catalog sources. */
class MyFab(context: Context, attrs: AttributeSet?) : FloatingActionButton(context, attrs), AnimatedFab {

    override fun show() {
        show(0f, 0f)
    }

    /**
     * The translation arguments are ignored.
     */
    override fun show(translationX: Float, translationY: Float) {
        visibility = View.VISIBLE
    }

    override fun hide() {
        visibility = View.INVISIBLE
    }
}
