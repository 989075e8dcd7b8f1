package com.lanredor.android.utils

import androidx.fragment.app.Fragment

/** Holder of small helpers, under the names their callers use. */
object HttpClientProvider {

    object FragmentState {
        /** Whether [fragment] is added and has its view, so its views can be updated. */
        fun isReady(fragment: Fragment): Boolean = fragment.isAdded && fragment.view != null
    }
}
