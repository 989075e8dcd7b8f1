/*
 * Shows one OPDS publication at the top of a list, followed by blocks of other publications drawn
 * from feeds the publication links to. The publication comes from the fragment arguments, or from
 * parsing the given link in showLoading. populateBlocks then fills blocksModels with one entry per
 * series, contributor, related OPDS feed, publisher, production company and acquisition navigation
 * link. donwloadBlockItemData fetches those entries one at a time, and each non-empty result is
 * appended to homeBlockItems, which updateAdapter shows after the publication. The wishlist menu
 * icon follows the publication's wishlist link and the view model's add and remove results, and
 * EventBus import events refresh the list while the view exists.
 */
package com.lanredor.android.ui.opds

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.android.R
import com.lanredor.android.bean.BlocksModel
import com.lanredor.android.bean.HomeBookBlockBean
import com.lanredor.android.bean.HomeTitleBean
import com.lanredor.android.bean.event.ImportBookFinishedEvent
import com.lanredor.android.bean.event.PublicationDownloadStartEvent
import com.lanredor.android.ui.BookListActivity
import com.lanredor.android.ui.adapters.BlockListAdapter
import com.lanredor.android.ui.base.BaseFragment
import com.lanredor.android.ui.home.PublicationListConfig
import com.lanredor.android.utils.AppLogger
import com.lanredor.android.utils.OPDSUtilities
import com.lanredor.android.utils.ToastHelper
import com.lanredor.android.utils.extensions.android.collectWhenStartedIn
import com.lanredor.android.utils.opds.extensions.createClient
import com.lanredor.android.utils.opds.extensions.findOpenLink
import com.lanredor.android.utils.opds.extensions.isPresent
import com.lanredor.android.utils.opds.extensions.mainContributors
import com.lanredor.android.utils.opds.extensions.productionCompanies
import com.lanredor.android.widgets.BookInfoBottomSheetDialogFragment
import com.lanredor.android.widgets.STATE_SUCCESS
import mvp.lib.core.base.view.OpdsView
import mvp.lib.core.base.presenter.OpdsBookDetailPresenter
import kotlinx.coroutines.launch
import app.logging.ErrorLogger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.readium.r2.shared.extensions.getPublicationOrNull
import org.readium.r2.shared.extensions.putPublication
import org.readium.r2.shared.opds.ParseData
import org.readium.r2.shared.publication.Contributor
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.http.HttpRequest
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * Acts as the view for OpdsBookDetailPresenter, while feed parsing and wishlist calls go through
 * OpdsViewModel.
 */
class OPDSBookDetailFragment : BaseFragment<OpdsBookDetailPresenter>(), OpdsView {
    private lateinit var listAdapter: BlockListAdapter

    /**
     * Holds the blocks that loaded with at least one publication, in fetch order. populateBlocks
     * clears it and updateAdapter reads it.
     */
    private val homeBlockItems: MutableList<HomeBookBlockBean> = mutableListOf()

    /**
     * Menu stored for updating the wishlist icon
     */
    private var optionsMenu: Menu? = null

    /**
     * Tracks the current wishlist state (added or not)
     */
    private var isWishlisted: Boolean = false

    /**
     * URL to manage the book wishlist, available from publication links (rel=http://opds-spec.org/wishlist/item).
     */
    private var wishlistUrl: String? = null

    var publication: Publication? = null
    var link: Link? = null

    /**
     * Keys run 0, 1, 2 and so on in the order populateBlocks adds blocks, which lets
     * donwloadBlockItemData stop at the first missing key.
     */
    var blocksModels: MutableMap<Int, BlocksModel> = mutableMapOf()

    /**
     * Counts keys while populateBlocks builds the map, then marks the next block to fetch while
     * donwloadBlockItemData runs.
     */
    var blockIndex: Int = 0
    private val viewModel: OpdsViewModel by viewModels()

    /**
     * Fetches blocks one after another rather than all at once. With keys 0 to 2, the call handles
     * key 0 and moves blockIndex to 1, and each finished coroutine calls this again, until key 3
     * returns null and the chain ends.
     */
    private fun donwloadBlockItemData() {
        val blockModel = blocksModels.get(blockIndex)

        if (blockModel != null) {
            // Advancing before the launch means the recursive call at the end reads the next key.
            blockIndex++
            viewLifecycleOwner.lifecycleScope.launch {
                val parseLinkTry = viewModel.parseLink(blockModel.link)
                val publicationsTry = parseLinkTry.map { data: ParseData ->
                    val publications: MutableList<Publication> = mutableListOf()
                    data.feed?.let {
                        publications.addAll(it.publications)
                    }
                    publications
                }.map { it.take(10) }

                if (publicationsTry.isSuccess) {
                    val data: List<Publication> = publicationsTry.getOrThrow()
                    // Keep only the items whose identifier differs from the current publication's.
                    val predicate = { item: Publication ->
                        val identifier = publication?.metadata?.identifier
                        if (identifier != null) {
                            // When the current publication has no identifier, every item is kept.
                            item.metadata.identifier != identifier
                        } else true
                    }
                    // Apply the filter when the current publication has an identifier.
                    val filteredData: List<Publication> = data.filter { predicate(it) }
                    // A block with nothing left after filtering is not added, so its header never
                    // appears.
                    if (filteredData.isNotEmpty()) {
                        val blockItemData = HomeBookBlockBean(
                            filteredData.toMutableList(),
                            HomeBookBlockBean.Status.SUCCESS,
                            null,
                            HomeBookBlockBean.HomeBookBlockBeanID(
                                HomeTitleBean.Type.FEEDBOOKS,
                                blockModel.link
                            )
                        )

                        // Carries over the header built in populateBlocks so the block shows its
                        // title and more-link.
                        blockItemData.titleItemBeam = blockModel.titleItemBeam
                        homeBlockItems.add(blockItemData)
                        updateAdapter()
                    }
                }
                // A failed feed is only logged and does not show in the list.
                if (publicationsTry.isFailure) {
                    val e = publicationsTry.exceptionOrNull()!!
                    ErrorLogger.logError(e)
                }
                // Runs after both success and failure, so one feed that fails does not stop the
                // blocks after it.
                donwloadBlockItemData()
            }
        }
    }

    private fun updateAdapter() {
        // The publication goes first when present. While a link is still being parsed it is null,
        // and only blocks are listed. Each call hands the adapter the whole list again.
        val items: List<Any> = listOfNotNull(publication) + homeBlockItems

        listAdapter.setItems(items)
    }

    /**
     * Init Component View
     */
    override fun initViews() {
        // Only one of these is set, depending on which Factory method created the fragment.
        this.publication = arguments?.getPublicationOrNull()
        this.link = arguments?.getParcelable(LINK_KEY)
        AppLogger.logInfo("mUrl====" + link?.href)
        presenter = OpdsBookDetailPresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_opds_detail_page
    }

    /**
     * Init Component Content
     */
    override fun setupContent() {
        // One ItemActionListener serves both view holders, so clicks from the header and from the
        // blocks share the same handling.
        listAdapter = BlockListAdapter.AdapterFactory.create {
            val itemActionListener = ItemActionListener()

            this.register(
                Publication::class.java,
                PublicationViewHolder(requireActivity(), itemActionListener)
            )
            this.register(
                HomeBookBlockBean::class.java,
                HomeBlockViewHolder(requireActivity(), itemActionListener, itemActionListener)
            )
        }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = listAdapter
        // The check avoids a second registration when the view is set up again. onDestroyView
        // undoes this.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    companion object Factory {

        private const val LINK_KEY = "link"

        /**
         * Use this one when the publication is already parsed, so showLoading can build blocks
         * right away.
         */
        fun newInstanceWithPublication(data: Publication): OPDSBookDetailFragment {
            val args = Bundle()

            val fragment = OPDSBookDetailFragment()

            args.putPublication(data)
            fragment.arguments = args
            return fragment
        }

        /**
         * Use this one when only a link is known. showLoading parses it before anything is listed.
         */
        fun newInstanceWithLink(link: Link): OPDSBookDetailFragment {
            val args = Bundle()

            val fragment = OPDSBookDetailFragment()

            args.putParcelable(LINK_KEY, link)
            fragment.arguments = args
            return fragment
        }
    }

    override fun showLoading() {
        // Marks loading as done at once, while the link branch below shows its own progress bar.
        setLoadingState(STATE_SUCCESS)

        if (this.publication != null) {
            this.populateBlocks()
        } else if (this.link != null) {
            val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
            progressBar.setVisibility(View.VISIBLE)

            viewLifecycleOwner.lifecycleScope.launch {
                // The branch has already checked link for null, and the property is read again
                // here inside the coroutine.
                val parseLinkTry = viewModel.parseLink(this@OPDSBookDetailFragment.link!!)

                if (parseLinkTry.isSuccess) {
                    val data: ParseData = parseLinkTry.getOrThrow()
                    val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                    progressBar.setVisibility(View.GONE)

                    // If the parse result has no publication, populateBlocks adds no blocks and
                    // the list ends up empty.
                    this@OPDSBookDetailFragment.publication = data.publication
                    this@OPDSBookDetailFragment.populateBlocks()
                }
                if (parseLinkTry.isFailure) {
                    val error = parseLinkTry.exceptionOrNull()!!

                    val activity: FragmentActivity? = getActivity()
                    if (activity != null) {
                        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                        progressBar.setVisibility(View.GONE)
                        ToastHelper.showError(activity, error, R.string.datas_parse_failed)
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_book_detail, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Does nothing while wishlistUrl is unknown. The add or remove result comes back through the
     * view model state collected in populateBlocks.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.itemId
        if (id == R.id.menu_wishlist) {
            wishlistUrl?.let {
                if (isWishlisted) {
                    viewModel.removeFromWishlist(requireContext(), it)
                } else {
                    viewModel.addToWishlist(requireContext(), it)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Keeps the menu so that later changes to wishlist state can update its icon.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        optionsMenu = menu
        updateWishlistState()
    }

    /**
     * Uses the first link with the wishlist rel and hides the menu item when none exists. It is
     * called both here and from populateBlocks because either may run first. If the menu is not
     * prepared yet, optionsMenu is null and only the fields are set.
     */
    fun updateWishlistState() {
        val wishLink = this.publication?.links
            ?.firstOrNull { it.rels.contains("http://opds-spec.org/wishlist/item") }

        if (wishLink != null) {
            isWishlisted = wishLink.isPresent
            wishlistUrl = wishLink.href
            updateWishlistIcon()
        } else {
            optionsMenu?.findItem(R.id.menu_wishlist)?.setVisible(false)
        }
    }

    fun populateBlocks() {
        // Only the add and remove outcomes are handled. They flip isWishlisted locally, without
        // reading the publication's links again.
        viewModel.state.collectWhenStartedIn(this@OPDSBookDetailFragment.viewLifecycleOwner) {
            when (it) {
                is OpdsViewModel.OpdsViewState.AddSuccess -> {
                    isWishlisted = true
                    updateWishlistIcon()
                    ToastHelper.showMessage(
                        requireContext(),
                        getString(R.string.add_to_wishlist_success)
                    )
                }

                is OpdsViewModel.OpdsViewState.AddFailure -> {
                    ToastHelper.showError(
                        requireContext(),
                        it.exception,
                        R.string.add_to_wishlist_failed
                    )
                }

                is OpdsViewModel.OpdsViewState.RemoveSuccess -> {
                    isWishlisted = false
                    updateWishlistIcon()
                    ToastHelper.showMessage(
                        requireContext(),
                        getString(R.string.remove_from_wishlist_success)
                    )
                }

                is OpdsViewModel.OpdsViewState.RemoveFailure -> {
                    ToastHelper.showError(
                        requireContext(),
                        it.exception,
                        R.string.remove_from_wishlist_failed
                    )
                }

                else -> Unit
            }
        }

        val utils = OPDSUtilities.getInstance(requireActivity())
        AppLogger.log("mPublication?.toJSON().toString()====" + publication?.jsonManifest)

        // blockIndex serves here as the key counter while blocks are added, and is reset to 0
        // below so the downloads start from the first block. The blocks of an earlier run go.
        blockIndex = 0
        blocksModels.clear()
        homeBlockItems.clear()

        // Stores a header bean with a more-link under the current blockIndex, then moves the
        // counter on by one.
        val addBlock: (blockTitle: String, link: Link) -> Unit = { blockTitle, link ->
            val homeTitleItem = HomeTitleBean().also {
                it.title = blockTitle
                it.type = HomeTitleBean.Type.FEEDBOOKS
                it.moreLink = link
                it.showMore = true
            }

            // Create a BlockModel Object.
            blocksModels[blockIndex++] = BlocksModel(homeTitleItem, link)
        }

        val addContributorBlocks: (contributors: List<Contributor>) -> Unit = { contributors ->
            contributors.forEach {
                // Contributors for whom no OPDS link is found get no block.
                val contributorLink = utils.findOpdsLink(it.links)
                if (contributorLink != null) {
                    addBlock(it.name, contributorLink)
                }
            }
        }

        // This order sets the key order, and so the fetch order: series, main contributors,
        // related feeds, publishers, then production companies. For example, one series plus two
        // linked authors gives keys 0, 1 and 2.
        publication?.let {
            addContributorBlocks(it.metadata.belongsToSeries)
            addContributorBlocks(it.metadata.mainContributors)

            // Only related links whose media type is OPDS 1 or OPDS 2 become blocks. A link
            // without a title gets an empty header.
            it.linksWithRel("related")
                .filter { link ->
                    link.mediaType.matchesAny(
                        MediaType.OPDS1,
                        MediaType.OPDS2
                    )
                }
                .forEach { link ->
                    addBlock(link.title ?: "", link)
                }

            addContributorBlocks(it.metadata.publishers)
            addContributorBlocks(it.metadata.productionCompanies())
        }

        // A link becomes a block only if both isNavigationLink and isAcquisition accept it. Its
        // key follows the ones added above.
        publication?.links?.forEach { link ->
            if (link.href != null) {
                if (OPDSUtilities.getInstance(requireActivity()).isNavigationLink(link)) {
                    if (OPDSUtilities.getInstance(requireActivity()).isAcquisition(link)) {
                        // Create a model.
                        val homeTitleItemNav = HomeTitleBean().apply {
                            link.title?.let {
                                this.title = it
                            }
                            type = HomeTitleBean.Type.FEEDBOOKS
                            link?.let {
                                this.showMore = true
                                this.moreLink = it
                            }
                        }
                        // Create a BlockModel Object.
                        blocksModels[blockIndex++] = BlocksModel(homeTitleItemNav, link)
                    }
                }
            }
        }
        // Resets the counter so the download pass begins at key 0.
        blockIndex = 0
        // The fetches run in coroutines, so the updateAdapter call after this first shows only the
        // publication, and blocks arrive later.
        donwloadBlockItemData()
        updateAdapter()
        updateWishlistState()
    }

    /**
     * MAIN mode delivers the event on the main thread, so the adapter can be updated here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBookImportStart(event: PublicationDownloadStartEvent) {
        AppLogger.logInfo("onBookImportStart-event--------")
        updateAdapter()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBookImported(event: ImportBookFinishedEvent) {
        AppLogger.logInfo("onBookImported-event--------")
        // A failed import leaves the list as it is.
        if (event.success) {
            updateAdapter()
        }
    }

    /**
     * Handles the actions triggered from publication and block items.
     */
    internal inner class ItemActionListener : HomeBlockViewHolder.HomeBlockListener,
        PublicationListConfig.ItemClickListener,
        PublicationViewHolder.PublicationListener {
        override fun onPublicationOpen(publication: Publication) {
            // Without an open link, OPDSActivity is started with the publication itself.
            val link: Link = publication.findOpenLink() ?: run {
                OPDSActivity.startWithPublication(requireActivity(), publication)
                return
            }
            OPDSActivity.startWithLink(requireActivity(), link)
        }

        override fun onPublicationLongPress(publication: Publication): Boolean {
            AppLogger.log(publication.jsonManifest)
            showPublicationDialog(publication)
            // Returns false after showing the dialog.
            return false
        }

        /**
         * Compares types by identity. FEEDBOOKS and SHELF both open the header's moreLink, and a
         * null moreLink is ignored.
         */
        override fun onMoreClick(item: HomeTitleBean) {
            if (item.type === HomeTitleBean.Type.EXPRINGSOON) {
                BookListActivity.openExpiringSoon(requireActivity())
            } else if (item.type === HomeTitleBean.Type.RECENTLYREAD) {
                BookListActivity.openRecentlyRead(requireActivity())
            } else if (item.type === HomeTitleBean.Type.RECENTLYADDED) {
                BookListActivity.openRecentlyAdded(requireActivity())
            } else if (item.type === HomeTitleBean.Type.FEEDBOOKS) {
                val link = item.moreLink
                if (link != null) {
                    OPDSActivity.startWithLink(requireActivity(), link)
                }
            } else if (item.type === HomeTitleBean.Type.SHELF) {
                val link = item.moreLink
                if (link != null) {
                    OPDSActivity.startWithLink(requireActivity(), link)
                }
            }
        }

        override fun onHoldCancel(link: Link, button: TextView) {
            // Runs in the fragment's lifecycleScope rather than the view's. It sends an HTTP
            // DELETE to the hold link, shows progress text on the button, restores the text on
            // failure, and finishes the activity on success.
            lifecycleScope.launch {
                button.text = getString(R.string.cancel_hold_progress)
                val client = HttpClient.createClient(requireContext(), true)
                val request = HttpRequest(link.href, HttpRequest.Method.DELETE)
                client.fetch(request)
                    .onFailure {
                        ErrorLogger.logError(it)
                        ToastHelper.showError(requireContext(), it, R.string.cancel_hold_failed)
                        button.text = getString(R.string.cancel_hold)
                    }
                    .onSuccess {
                        ToastHelper.showMessage(
                            requireContext(),
                            getString(R.string.cancel_hold_success)
                        )
                        activity?.finish()
                    }
            }
        }

        fun showPublicationDialog(publication: Publication) {
            val infoDialogFragment =
                BookInfoBottomSheetDialogFragment.newRemoteInstance(
                    publication,
                    BookInfoBottomSheetDialogFragment.ACTION_REMOTE
                )
            // Shown through the activity's fragment manager under the tag "Dialog".
            infoDialogFragment.show(requireActivity().supportFragmentManager, "Dialog")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters on each view teardown, to match the registration that setupContent makes for
        // each new view.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Does nothing until onPrepareOptionsMenu has stored the menu.
     */
    fun updateWishlistIcon() {
        val wishMenuItem = optionsMenu?.findItem(R.id.menu_wishlist)
        if (isWishlisted) {
            wishMenuItem?.setIcon(R.drawable.ic_bookmark_added)
        } else {
            wishMenuItem?.setIcon(R.drawable.ic_bookmark_add)
        }
    }
}
