/*
 * Shows one OPDS feed as a mixed list: the feed URL comes from the fragment arguments, showLoading
 * parses it through OpdsViewModel, and processFeed sorts the parsed feed into plain navigation
 * links, titled navigation sections and publication blocks. One BlockListAdapter renders all three
 * item kinds, and a single ItemClickHandler takes clicks from every row type and opens
 * OPDSActivity or a detail sheet. The options menu and parseData are shared state. The search and
 * filter items can only be set once both exist, so their visibility is recomputed in
 * onPrepareOptionsMenu and again after every parse.
 */
package com.lanredor.android.ui.opds

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mvp.lib.core.base.presenter.OpdsBookDetailPresenter
import mvp.lib.core.base.view.OpdsView
import com.lanredor.android.R
import com.lanredor.android.bean.HomeBookBlockBean
import com.lanredor.android.bean.HomeTitleBean
import com.lanredor.android.bean.opds.OpdsNavigationBean
import com.lanredor.android.ui.SearchActivity
import com.lanredor.android.ui.adapters.BlockListAdapter
import com.lanredor.android.ui.base.BaseFragment
import com.lanredor.android.ui.home.PublicationListConfig
import com.lanredor.android.utils.AppLogger
import com.lanredor.android.utils.OPDSUtilities
import com.lanredor.android.utils.ToastHelper
import com.lanredor.android.utils.opds.extensions.LinkUtils
import com.lanredor.android.widgets.BookInfoBottomSheetDialogFragment
import com.lanredor.android.widgets.FilterDialogFragment
import com.lanredor.android.widgets.STATE_SUCCESS
import kotlinx.coroutines.launch
import org.readium.r2.shared.opds.ParseData
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.toJSON

class OPDSMultiTypeFragment : BaseFragment<OpdsBookDetailPresenter>(), OpdsView {

    override fun getLayoutId(): Int {
        return R.layout.fragment_opds_multi_type
    }

    private val viewModel by viewModels<OpdsViewModel>()

    /**
     * Set by updateSearchVisibility from the feed links, and read by openSearch, which does
     * nothing while it is null.
     */
    var searchLink: Link? = null
    /**
     * Flat links, used only when the feed has navigation but no groups; each one becomes its own
     * row.
     */
    var navigationLinks: MutableList<Link> = ArrayList()
    /**
     * Titled navigation sections, from the feed's top-level navigation and from groups that carry
     * navigation instead of publications.
     */
    var navigationBeans: MutableList<OpdsNavigationBean> = ArrayList()
    /**
     * Publication carousels, one per group that has at least one publication.
     */
    var bookBlocks: MutableList<HomeBookBlockBean> = ArrayList()

    private lateinit var listAdapter: BlockListAdapter
    var optionsMenu: Menu? = null
    /**
     * Null until the first successful parse; the filter action dereferences it, which relies on
     * that item being visible only when the feed has facets.
     */
    var parseData: ParseData? = null
    var url: String? = ""

    override fun initViews() {
        // Null when the fragment was created without newInstance; showLoading then returns before
        // fetching anything.
        this.url = arguments?.getString(ARG_URL)
        presenter = OpdsBookDetailPresenter()
    }

    /**
     * Looked up on every access, so it may only be used while the fragment's view exists.
     */
    private val recyclerView get() = requireView().findViewById<RecyclerView>(R.id.recyclerView)
    private val progressBar get() = requireView().findViewById<View>(R.id.progressBar)

    override fun setupContent() {
        // Each register call maps an item class to the delegate that draws it, letting a single
        // list mix Link, OpdsNavigationBean and HomeBookBlockBean items.
        this.listAdapter = BlockListAdapter.AdapterFactory.create {
            // One handler instance serves all three delegates, so every kind of row follows the
            // same navigation rules.
            val itemClickHandler = ItemClickHandler()
            register(Link::class.java, OpdsLinkAdapter(itemClickHandler))
            register(OpdsNavigationBean::class.java,
                    OpdsNavigationAdapter(itemClickHandler))
            register(HomeBookBlockBean::class.java,
                    HomeBlockViewHolder(requireActivity(), itemClickHandler, itemClickHandler))
        }

        recyclerView.apply {
            layoutManager = LinearLayoutManager(requireActivity())
            itemAnimator = DefaultItemAnimator()
            adapter = listAdapter
        }

        recyclerView.apply {
            layoutManager = LinearLayoutManager(requireActivity())
            itemAnimator = DefaultItemAnimator()
        }
    }

    private inner class ItemClickHandler : OpdsNavigationAdapter.OpdsNavigationListener,
            OpdsLinkAdapter.OpdsLinkListener,
            HomeBlockViewHolder.HomeBlockListener,
            PublicationListConfig.ItemClickListener {

        override fun onItemClick(item: Link) {
            OPDSActivity.startWithLink(requireActivity(), item)
        }

        override fun onMoreClick(homeTitleBean: HomeTitleBean) {
            homeTitleBean.moreLink?.let {
                OPDSActivity.startWithLink(requireActivity(), it)
            }
        }

        override fun onTitleClick(homeTitleBean: HomeTitleBean) {
            homeTitleBean.moreLink?.let {
                OPDSActivity.startWithLink(requireActivity(), it)
            }
        }

        /**
         * Logs the manifest and opens the detail sheet, then returns false.
         */
        override fun onPublicationLongPress(publication: Publication): Boolean {
            AppLogger.log(publication.jsonManifest)
            showPublicationDialog(publication)
            return false
        }

        override fun onChipClick(item: Link) {
            OPDSActivity.startWithLink(requireActivity(), item)
        }

        /**
         * If LinkUtils finds a link for the publication, it opens as a feed link; otherwise the
         * Publication object itself is passed to OPDSActivity.
         */
        override fun onPublicationOpen(publication: Publication) {
            LinkUtils.getPublicationLink(publication)?.let {
                OPDSActivity.startWithLink(requireActivity(), it)
            } ?: OPDSActivity.startWithPublication(requireActivity(), publication)
        }

        fun showPublicationDialog(publication: Publication) {
            BookInfoBottomSheetDialogFragment
                    .newRemoteInstance(publication, BookInfoBottomSheetDialogFragment.ACTION_REMOTE)
                    .show(requireActivity().supportFragmentManager, "Dialog")
        }
    }

    override fun showLoading() {
        // The base loading state is set to success right away; progress for the fetch is shown by
        // this fragment's own progressBar instead.
        setLoadingState(STATE_SUCCESS)
        val url = this.url ?: return

        progressBar.visibility = View.VISIBLE
        // Scoped to the view lifecycle, so the callbacks, which touch progressBar and
        // requireActivity, are cancelled together with the view.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = viewModel.parseFeed(url, null)
            result.onSuccess {
                progressBar.visibility = View.GONE
                parseData = it
                processFeed()
            }
            result.onFailure {
                progressBar.visibility = View.GONE
                ToastHelper.showShortMessage(requireActivity(), getString(R.string.datas_parse_failed))
            }
        }
    }

    fun updateFilterVisibility() {
        val item: MenuItem = optionsMenu?.findItem(R.id.action_filter) ?: return
        // Visible only when the feed exists and has at least one facet; a null feed or an empty
        // facet list hides the item.
        if (parseData?.let { it.feed?.facets }?.takeIf(Collection<*>::isNotEmpty) != null) {
            item.isVisible = true
        } else {
            item.isVisible = false
        }
    }

    fun updateSearchVisibility() {
        // Returns early when the menu has not been created yet; processFeed calls this too, so the
        // same check runs once the menu exists.
        val item: MenuItem = optionsMenu?.findItem(R.id.menu_search) ?: return
        val links: List<Link>? = parseData?.feed?.links
        if (links?.isNotEmpty() == true) {
            // Non-empty links without a search link set searchLink back to null, which also makes
            // openSearch a no-op.
            searchLink = OPDSUtilities.getInstance(requireActivity()).findSearchLink(links)
            if (searchLink != null) {
                item.isVisible = true
            } else {
                item.isVisible = false
            }
        } else {
            item.isVisible = false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_opds_multitype, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_filter -> {
                FilterDialogFragment.factory.create(parseData!!.feed!!,
                    url).show(
                        requireActivity().supportFragmentManager, "Dialog"
                )
            }
            R.id.menu_search -> openSearch()
        }
        // The super result is returned even after handling the item, so the click is not reported
        // as consumed here.
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Hidden by default on each prepare; updateFilterVisibility shows it again only if facets
        // are present.
        menu.findItem(R.id.action_filter).isVisible = false
        // Kept so that updateSearchVisibility and updateFilterVisibility can reach the menu items
        // after an asynchronous parse finishes.
        optionsMenu = menu
        updateSearchVisibility()
        updateFilterVisibility()
    }

    /**
     * Clearing first makes the rebuild idempotent: parsing the same feed again replaces the rows
     * rather than adding duplicates.
     */
    fun processFeed() {
        navigationLinks.clear()
        navigationBeans.clear()
        bookBlocks.clear()

        parseData?.feed?.apply {
            AppLogger.log("mParseData?.feed?.links.toJSON().toString()====${this.links.toJSON().toString()}")
            this@OPDSMultiTypeFragment.let {
                // Top-level navigation is placed by whether groups exist: with 3 navigation links
                // and 2 groups it becomes one section titled browse above the group blocks, and
                // with 3 links and no groups it becomes 3 separate Link rows.
                if (navigation.isNotEmpty()) {
                    val opdsNavigationBean = OpdsNavigationBean()
                    opdsNavigationBean.linkList = this.navigation
                    if (this.groups.isNotEmpty()) {
                        val titleBean = HomeTitleBean()
                        titleBean.showMore = false
                        titleBean.title = getString(R.string.browse)
                        opdsNavigationBean.titleItemBeam = titleBean
                        navigationBeans.add(opdsNavigationBean)
                    } else {
                        navigationLinks.addAll(this.navigation)
                    }
                }
            }
            if (groups.isNotEmpty()) {
                for (group in groups) {
                    // Null entries in the group list are skipped.
                    if (group != null) {
                        // The group's self link is used both as the target of the "more" action
                        // and in the block id; without it, no moreLink is set on the title.
                        val link = OPDSUtilities.getInstance(requireActivity()).findSelfLink(group.links)
                        val titleBean = HomeTitleBean()
                        if (link != null) {
                            titleBean.showMore = true
                            titleBean.moreLink = link
                        }
                        val metadata = group.metadata
                        titleBean.title = metadata.title
                        // Publications take precedence over navigation, so a group with both is
                        // shown only as a carousel, and a group with neither adds no row.
                        if (group.publications.isNotEmpty()) {
                            val blockBean = HomeBookBlockBean(
                                group.publications,
                                HomeBookBlockBean.Status.SUCCESS,
                                null,
                                HomeBookBlockBean.HomeBookBlockBeanID(
                                    HomeTitleBean.Type.FEEDBOOKS,
                                    link
                                )
                            )
                            blockBean.titleItemBeam = titleBean
                            bookBlocks.add(blockBean)
                        } else if (group.navigation.isNotEmpty()) {
                            val opdsNavigationBean = OpdsNavigationBean()
                            opdsNavigationBean.titleItemBeam = titleBean
                            opdsNavigationBean.linkList = group.navigation
                            navigationBeans.add(opdsNavigationBean)
                        }
                    }
                }
            }
        }
        updateSearchVisibility()
        updateFilterVisibility()
        // Fixed order: flat links first, then navigation sections, then publication blocks,
        // whatever their order in the feed.
        listAdapter.setItems(navigationLinks + navigationBeans + bookBlocks)
    }

    fun openSearch() {
        // Needs both a search link found in the feed and the feed URL.
        if (searchLink != null && url != null) {
            SearchActivity.start(requireActivity(), searchLink!!, url!!, SearchActivity.ACTION_LINK)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val ARG_URL = "url"
        /**
         * Stores the URL under ARG_URL, where initViews reads it back.
         */
        fun newInstance(url: String): OPDSMultiTypeFragment {
            val fragment = OPDSMultiTypeFragment()
            val bundle = Bundle()
            bundle.putString(ARG_URL, url)
            fragment.arguments = bundle
            return fragment
        }
    }
}
