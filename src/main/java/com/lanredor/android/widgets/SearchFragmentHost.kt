package com.lanredor.android.widgets

import android.content.Context
import androidx.fragment.app.Fragment
import com.lanredor.android.R

/**
 * Shown in place of the results while the query is edited: a hint to type and search.
 */
class SearchFragmentHost : Fragment(R.layout.fragment_search_host) {

    object SearchFragmentFactory {
        fun newInstance(context: Context): Fragment = SearchFragmentHost()
    }
}
