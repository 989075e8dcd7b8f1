/*
 * Shows one feed's publications as a paged grid. newInstance stores the url and the search-page
 * flag as arguments, and onViewCreated reads them back, so the fragment must be made through
 * newInstance. A BooksViewModel built for that url supplies a flow of paging data, which is
 * collected while the view lives and handed to the adapter. The adapter's load states drive the
 * progress bar, the empty text and an error toast. Taps on cells go through PublicationOpener to
 * OPDSActivity.
 */
package com.lanredor.android.ui.opds

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.android.R
import com.lanredor.android.ui.adapters.PagedAdapter
import com.lanredor.android.ui.adapters.RetryAdapterItem
import com.lanredor.android.ui.home.PublicationListConfig
import com.lanredor.android.utils.ToastHelper
import com.lanredor.android.utils.opds.extensions.findOpenLink
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Publication

/**
 * A feed of publications, paged, in a grid; a tap opens the publication. As the search results
 * page it says so when nothing was found.
 */
class FeedFragment : Fragment(R.layout.fragment_feed) {

    /**
     * The adapter is made once per fragment, not per view, so a recreated view is given the same
     * adapter.
     */
    private val adapter = PagedAdapter(
        PublicationListConfig(PublicationListConfig.NavigationListener.OPDS, PublicationOpener())
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both values come from newInstance. Without them this throws, through requireArguments or
        // the !! on a missing url.
        val url = requireArguments().getString(ARG_URL)!!
        val isSearchPage = requireArguments().getBoolean(ARG_SEARCH_PAGE)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        val emptyView = view.findViewById<TextView>(R.id.tv_empty)

        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            // The column count comes from resources, so it can differ by configuration.
            layoutManager = GridLayoutManager(requireActivity(), resources.getInteger(R.integer.feed_columns))
            // The footer follows append loads only, and its retry re-runs the failed load on the
            // same paging adapter.
            adapter = this@FeedFragment.adapter.withLoadStateFooter(RetryAdapterItem { this@FeedFragment.adapter.retry() })
        }
        adapter.addLoadStateListener { states ->
            val refresh = states.refresh
            progressBar.isVisible = refresh is LoadState.Loading
            // The empty text shows only on the search page, after a finished refresh with no
            // items. For example, a search returning 0 entries shows it, while an ordinary feed
            // returning 0 entries shows a blank grid.
            emptyView.isVisible = isSearchPage && refresh is LoadState.NotLoading && adapter.itemCount == 0
            if (refresh is LoadState.Error) {
                // A failed refresh only toasts. The footer tracks appends, so no retry item
                // appears for it.
                ToastHelper.showShortMessage(requireActivity(), getString(R.string.datas_parse_failed))
            }
        }

        // The view model is scoped to this fragment, so the same one is found again when the view
        // is recreated.
        val viewModel = ViewModelProvider(this, BooksViewModel.BooksViewModelFactory(requireContext(), url))
            .get(BooksViewModel::class.java)
        // This runs in the view's lifecycle scope, so collection stops with the view.
        // collectLatest abandons a pending submitData when newer paging data arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.publications().collectLatest { adapter.submitData(it) }
        }
    }

    /**
     * It is an inner class so it can call requireActivity. It prefers the link findOpenLink
     * returns; when there is none, it passes the publication itself.
     */
    private inner class PublicationOpener : PublicationListConfig.ItemClickListener {
        override fun onPublicationOpen(publication: Publication) {
            publication.findOpenLink()?.let { OPDSActivity.startWithLink(requireActivity(), it) }
                ?: OPDSActivity.startWithPublication(requireActivity(), publication)
        }
    }

    companion object {
        private const val ARG_URL = "url"
        private const val ARG_SEARCH_PAGE = "isSearchPage"

        fun newInstance(url: String, isSearchPage: Boolean): FeedFragment = FeedFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_URL, url)
                putBoolean(ARG_SEARCH_PAGE, isSearchPage)
            }
        }
    }
}
