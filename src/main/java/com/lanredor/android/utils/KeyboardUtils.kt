/*
 * Hides or shows the soft keyboard through the activity's InputMethodManager.
 */
package com.lanredor.android.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {
    fun hideKeyboard(activity: Activity) {
        // With nothing focused, the decor view still supplies a window token, so hiding works
        // either way.
        val view = activity.currentFocus ?: activity.window.decorView
        inputMethodManager(activity).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Opens the keyboard for the focused view. */
    fun showKeyboard(activity: Activity) {
        // Showing needs a focused view to receive the input; without one nothing happens.
        val view = activity.currentFocus ?: return
        inputMethodManager(activity).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun inputMethodManager(activity: Activity) =
        activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
