/*
 * Lists the stored publications whose title contains a query, ignoring case, with a message when
 * none match. The query reaches the fragment through its arguments, set by newInstance.
 * onViewCreated reads it, attaches a ListAdapter to the RecyclerView, and collects the database's
 * publication flow in the view's lifecycle scope. Each emitted list is filtered again and handed
 * to the adapter, so the results follow later changes to the library.
 */
package com.lanredor.android.ui.search

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.android.R
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.ui.BookListActivity
import com.lanredor.android.ui.adapters.ListAdapter
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The local library's publications whose title holds the query, ignoring case.
 */
class SearchResultFragment : Fragment(R.layout.fragment_search_result) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws when the fragment was built without arguments, so instances
        // should come from newInstance.
        val query = requireArguments().getString(ARG_QUERY).orEmpty()
        val adapter = ListAdapter(BookListActivity.PublicationRows())
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(requireActivity())
            this.adapter = adapter
        }
        val emptyView = view.findViewById<TextView>(R.id.tv_empty)
        // The view's lifecycle scope stops collection when the view is destroyed, so the adapter
        // and emptyView are never touched after that; collectLatest drops unfinished handling of
        // an older list when a newer one arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            CantookDatabase.getInstance(requireContext()).publicationDao().allPublications().collectLatest { all ->
                val found = all.filter { it.title.contains(query, ignoreCase = true) }
                adapter.setItems(found)
                // The empty message shows exactly when the filter kept nothing, for example a
                // query matching no title.
                emptyView.isVisible = found.isEmpty()
            }
        }
    }

    companion object {
        private const val ARG_QUERY = "query"

        /**
         * The query lives in the arguments Bundle, so it is still there when the system recreates
         * the fragment.
         */
        fun newInstance(query: String): SearchResultFragment = SearchResultFragment().apply {
            arguments = Bundle().apply { putString(ARG_QUERY, query) }
        }
    }
}
