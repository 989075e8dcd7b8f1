/*
 * Runs the onboarding step that lists publications from an OPDS url in a three-column paged grid.
 * addCoverImage inflates the list layout into the container and attaches the shared adapter with a
 * retry footer. onViewCreated builds BooksViewModel for url and starts two collections:
 * PagingCollector feeds pages into the adapter, and FeedCollector hides the progress bar when a
 * feed arrives. The adapter and contentBinding are internal so those collectors can reach them.
 * Done simply advances onboarding.
 */
package com.lanredor.android.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import com.lanredor.android.R
import com.lanredor.android.databinding.AddPublicationsBinding
import com.lanredor.android.ui.adapters.PagedAdapter
import com.lanredor.android.ui.adapters.RetryAdapterItem
import com.lanredor.android.ui.home.PublicationListConfig
import com.lanredor.android.ui.opds.BooksViewModel
import com.lanredor.android.utils.extensions.delegates.stringState
import org.readium.r2.shared.publication.Publication

class AddPublicationsFragment : BaseOnboardingFragment(
    titleRes = R.string.add_books
) {

    private lateinit var booksViewModel: BooksViewModel
    /**
     * lateinit, set in addCoverImage; FeedCollector reads it, so that method must have run before
     * the first feed is emitted.
     */
    internal lateinit var contentBinding: AddPublicationsBinding

    private var url: String by stringState()

    /**
     * Lives as long as the fragment, not the view, and is wrapped with a load-state footer before
     * it is given to the grid.
     */
    internal val adapter = PagedAdapter(
        PublicationListConfig(
            PublicationListConfig.NavigationListener.OPDS,
            PublicationCallbacks()
        )
    )

    override fun addCoverImage(inflater: LayoutInflater, container: ViewGroup) {
        // attachToParent is true, so the inflated layout is added to container here.
        contentBinding = AddPublicationsBinding.inflate(inflater, container, true).apply {
            recyclerView.apply {
                layoutManager = GridLayoutManager(requireActivity(), 3)
                itemAnimator = DefaultItemAnimator()
                // The footer shows paging load state, and its retry button asks the adapter to
                // reload the failed page.
                adapter = this@AddPublicationsFragment.adapter.withLoadStateFooter(
                    RetryAdapterItem { this@AddPublicationsFragment.adapter.retry() }
                )
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireActivity()
        val factory = BooksViewModel.BooksViewModelFactory(context, url)
        // ViewModelProvider scoped to this fragment returns the existing instance after a
        // configuration change, so the factory and its url matter only on first creation.
        booksViewModel = ViewModelProvider(this, factory).get(BooksViewModel::class.java)

        viewLifecycleOwner.lifecycleScope.apply {
            // Both collections run side by side and are suspended while the lifecycle is below
            // STARTED.
            launchWhenStarted { booksViewModel.publications().collect(PagingCollector(this@AddPublicationsFragment, this@apply)) }

            launchWhenStarted { booksViewModel.feed().collect(FeedCollector(this@AddPublicationsFragment, this@apply)) }
        }

        setPrimaryAction(R.string.done) {
            navigationListener.onNext()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    private inner class PublicationCallbacks : PublicationListConfig.ItemClickListener {
        override fun onPublicationOpen(publication: Publication) {

        }

        /**
         * Answers false for every publication.
         */
        override fun canSelect(publication: Publication): Boolean {
            return false
        }
    }

    companion object Factory {
        /**
         * The only place url is set.
         */
        fun create(url: String): AddPublicationsFragment =
            AddPublicationsFragment().apply {
                this.url = url
            }
    }
}
