package com.lanredor.android.utils.extensions.view

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText

object TextWatchers {

    /** Runs [action] when the keyboard's action key, or Enter, is pressed in [editText]. */
    fun onEnter(editText: EditText, action: () -> Unit) {
        editText.setOnEditorActionListener { _, actionId, event ->
            val enter = actionId != EditorInfo.IME_NULL ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            if (enter) action()
            enter
        }
    }
}
