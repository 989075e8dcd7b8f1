/*
 * Builds the home list from three sources, each kept in its own field: branding items from a
 * LiveData, shelf rows from the view model's state flow, and local books from a flow of all books.
 * Each source writes only its own field and then calls refresh, which joins the three in a fixed
 * order, so an update from one source leaves the other rows as they were. After the observers are
 * attached, the bookshelves and branding books are requested, and checkSignIn runs. ShelfCallbacks
 * answers taps from the shelf rows, the publication cells and the book-info sheets.
 */
package com.lanredor.android.ui.home

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.android.R
import com.lanredor.android.bean.OPDSBookshelfModel
import com.lanredor.android.data.database.bean.MPublication
import com.lanredor.android.ui.BookListActivity
import com.lanredor.android.ui.adapters.BlockListAdapter
import com.lanredor.android.ui.home.HomeViewModel.ShelfState
import com.lanredor.android.ui.home.ShelfBookItem.ShelfBookStatus
import com.lanredor.android.ui.library.listener.OnViewClickListener
import com.lanredor.android.ui.opds.OPDSActivity
import com.lanredor.android.utils.BookStorage
import com.lanredor.android.utils.opds.extensions.LinkUtils
import com.lanredor.android.widgets.BookInfoBottomSheetDialogFragment
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Publication

/**
 * The home shelf: the branding config's homepage feeds, the bookshelf of each stored
 * authentication, then the books on this device.
 */
class HomeFragment : Fragment(R.layout.fragment_home) {

    private val viewModel: HomeViewModel by viewModels()
    private val brandingItems = mutableListOf<ShelfBookItem>()
    private val shelfItems = mutableListOf<ShelfBookItem>()
    private var localBooks: List<MPublication> = emptyList()
    private val callbacks = ShelfCallbacks()
    /**
     * The adapter picks a row type by the item's class. ShelfBookItem rows come from both the
     * branding and the shelf lists, and MPublication rows come from the local books.
     */
    private val adapter = BlockListAdapter.AdapterFactory.create {
        register(ShelfBookItem::class.java, ShelfBookItemAdapter(callbacks, callbacks))
        register(MPublication::class.java, BookListActivity.PublicationRows { publication ->
            BookInfoBottomSheetDialogFragment.newLocalInstance(publication, BookInfoBottomSheetDialogFragment.ACTION_LOCAL, callbacks)
                .show(parentFragmentManager, "Dialog")
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.home)
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@HomeFragment.adapter
        }
        viewModel.booksLiveData.observe(viewLifecycleOwner) {
            brandingItems.clear()
            brandingItems.addAll(it)
            refresh()
        }
        // Collected in the view's lifecycle scope, so collection stops when the view is destroyed
        // and starts again with a new view.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.state.collect { onShelfState(it) }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.getAllBooks().collect {
                localBooks = it
                refresh()
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // These two requests run one after the other in a single coroutine: bookshelves first,
            // then branding books.
            viewModel.getBookShleftBooks(requireContext(), viewLifecycleOwner)
            viewModel.getBrandingBooks(requireContext())
        }
        viewModel.checkSignIn(this)
    }

    private fun onShelfState(state: ShelfState) {
        // A successful load with no publications shows as EMPTY, and any state type not listed
        // leaves the list unchanged.
        val item = when (state) {
            is ShelfState.OnGetBookShelfBookStart -> ShelfBookItem(ShelfBookStatus.START, state.opdsBookshelfModel)
            is ShelfState.OnGetBookShelfForEmpty -> ShelfBookItem(ShelfBookStatus.EMPTY, state.opdsBookshelfModel)
            is ShelfState.OnGetBookShelfForSignIn -> ShelfBookItem(ShelfBookStatus.SIGN_IN, state.opdsBookshelfModel)
            is ShelfState.OnGetBookShelfBookSuccessed -> state.opdsBookshelfModel.let {
                ShelfBookItem(if (it.publications.isEmpty()) ShelfBookStatus.EMPTY else ShelfBookStatus.SUCCESS, it)
            }
            is ShelfState.OnGetBookShelfBookFailed -> ShelfBookItem(ShelfBookStatus.FAILURE, state.opdsBookshelfModel)
            else -> return
        }
        // Each shelf keeps its row; a new state of the same shelf replaces it.
        val index = shelfItems.indexOfFirst { it.model.id == item.model.id }
        // Matching by model id keeps a shelf's position. For example, a shelf that showed START at
        // index 1 shows its SUCCESS or FAILURE at index 1 too, while a new id is appended at the
        // end.
        if (index >= 0) shelfItems[index] = item else shelfItems.add(item)
        refresh()
    }

    private fun refresh() {
        // Branding rows come first, then shelves, then local books, and setItems gets a new list
        // each time.
        adapter.setItems(brandingItems + shelfItems + localBooks)
    }

    private inner class ShelfCallbacks : ShelfBookItemAdapter.Listener, PublicationListConfig.ItemClickListener, OnViewClickListener {
        override fun onMoreClicked(opdsBookshelfModel: OPDSBookshelfModel) {
            // A shelf without a more link ignores the tap.
            opdsBookshelfModel.moreLink?.let { OPDSActivity.startWithLink(requireActivity(), it) }
        }

        // A shelf that waits for a sign-in or failed loads again, now letting the user sign in.
        override fun onBlockClicked(opdsBookshelfModel: OPDSBookshelfModel) {
            val link = opdsBookshelfModel.retryLink ?: return
            viewLifecycleOwner.lifecycleScope.launch {
                // Runs in the view's lifecycle scope, so a reload still pending when the view is
                // destroyed is cancelled.
                viewModel.getBookShleftBookItem(requireContext(), link, opdsBookshelfModel.title, true)
            }
        }

        override fun onBlockEmptyClicked(opdsBookshelfModel: OPDSBookshelfModel) {}

        override fun onPublicationOpen(publication: Publication) {
            // A publication for which LinkUtils finds a link opens by that link; otherwise the
            // publication itself is handed to OPDSActivity.
            LinkUtils.getPublicationLink(publication)?.let { OPDSActivity.startWithLink(requireActivity(), it) }
                ?: OPDSActivity.startWithPublication(requireActivity(), publication)
        }

        // The local sheet's Delete: the book leaves the library, and the list with it.
        override fun onDelete(publication: MPublication) {
            // Taken before the launch so the coroutine holds the application context rather than
            // the fragment's. The list itself updates through the getAllBooks flow, not here.
            val context = requireContext().applicationContext
            lifecycleScope.launch { BookStorage.deleteBook(publication, context) }
        }

        override fun onPublicationLongPress(publication: Publication): Boolean {
            BookInfoBottomSheetDialogFragment.newRemoteInstance(publication, BookInfoBottomSheetDialogFragment.ACTION_REMOTE)
                .show(parentFragmentManager, "Dialog")
            return true
        }
    }
}
