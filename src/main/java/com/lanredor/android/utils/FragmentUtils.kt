package com.lanredor.android.utils

import androidx.fragment.app.Fragment

/** Small helpers for fragments. */
object FragmentUtils {

    object FragmentState {
        /** Whether [fragment] is added and has its view, so its views can be updated. */
        fun isReady(fragment: Fragment): Boolean = fragment.isAdded && fragment.view != null
    }
}
