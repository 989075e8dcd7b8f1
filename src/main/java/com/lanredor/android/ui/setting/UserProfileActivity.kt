/*
 * Shows a catalogue's user profile header followed by up to three OPDS lists (bookshelf, loan
 * history, wishlist), each taken from a link in the catalogue's authentication document. onCreate
 * wires the list and observes the view model's profile state, then onRefresh asks for profile data
 * and starts one loadBlock coroutine per matching link. Every block change goes through
 * upsertCollection, which edits one of three per-type lists, and submitCollections rebuilds the
 * adapter's items from the profile header plus those lists in a fixed order. Menu visibility
 * changes need the menu captured in onPrepareOptionsMenu and do nothing while it is still null.
 */
package com.lanredor.android.ui.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lanredor.android.R
import com.lanredor.android.bean.OPDSBookshelfModel
import com.lanredor.android.bean.ProfileBean
import com.lanredor.android.databinding.UserProfileActivityBinding
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.ui.adapters.BlockListAdapter
import com.lanredor.android.ui.catalogs.CatalogProfileViewModel
import com.lanredor.android.ui.home.PublicationListConfig
import com.lanredor.android.ui.home.ShelfBookItem
import com.lanredor.android.ui.home.ShelfBookItem.ShelfBookStatus
import com.lanredor.android.ui.home.ShelfBookItemAdapter
import com.lanredor.android.ui.opds.OPDSActivity
import com.lanredor.android.ui.opds.auth.AuthenticationDocument
import com.lanredor.android.utils.OPDSUtilities
import com.lanredor.android.utils.ToastHelper
import com.lanredor.android.utils.opds.extensions.LinkUtils
import com.lanredor.android.widgets.BookInfoBottomSheetDialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.mediatype.MediaType
import timber.log.Timber

/**
 * Activity to display the user profile of a catalogue.
 * One AuthenticationDocument is required, which corresponds to that catalogue.
 */
class UserProfileActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Intent extra keys written by start and read back both in onCreate and in the view model
     * factory.
     */
    companion object {
        private const val ARG_AUTHENTICATION_DOCUMENT = "authenticationDocument"
        private const val ARG_TITLE = "title"

        /**
         * Starts the activity for the given catalogue.
         */
        fun start(context: Context, document: AuthenticationDocument, title: String) {
            // The document is read back with getParcelableExtra, so it must travel as a
            // Parcelable; the title is read later with a non-null assertion, so callers must go
            // through this method or supply both extras.
            context.startActivity(
                Intent(context, UserProfileActivity::class.java).apply {
                    putExtra(ARG_AUTHENTICATION_DOCUMENT, document)
                    putExtra(ARG_TITLE, title)
                }
            )
        }
    }

    private lateinit var binding: UserProfileActivityBinding

    /**
     * Set only in onPrepareOptionsMenu; while null, checkAuthenticationStatus and the LoggedOut
     * branch cannot change item visibility.
     */
    private var menu: Menu? = null
    /**
     * Null until a Browsing state parses; listOfNotNull in submitCollections then leaves the
     * header out of the list.
     */
    private var profileInfo: UserProfileInfo? = null
    private lateinit var authenticationDocument: AuthenticationDocument

    /**
     * One list per block type, cleared at each refresh and filled by loadBlock through
     * upsertCollection; their contents decide what the adapter shows.
     */
    private val bookshelfCollections = mutableListOf<ShelfBookItem>()
    private val loanHistoryCollections = mutableListOf<ShelfBookItem>()
    private val wishlistCollections = mutableListOf<ShelfBookItem>()

    /**
     * The factory runs on first access to catalogViewModel and throws if the extra is missing or
     * is not an AuthenticationDocument.
     */
    private val catalogViewModel: CatalogProfileViewModel by viewModels {
        val authenticationDocument = intent.getParcelableExtra<Parcelable>(ARG_AUTHENTICATION_DOCUMENT) as? AuthenticationDocument
            ?: throw IllegalArgumentException("[$ARG_AUTHENTICATION_DOCUMENT] is required")
        CatalogProfileViewModel.Factory.createViewModelFactory(
            this,
            authenticationDocument
        )
    }
    /**
     * Registers the header and block item types; one CollectionCallbacks instance is passed as
     * both listener arguments.
     */
    private val adapter = BlockListAdapter.AdapterFactory.create {
        val listener = CollectionCallbacks()
        register(UserProfileInfo::class.java, UserProfileAdapter())
        register(ShelfBookItem::class.java, ShelfBookItemAdapter(listener, listener))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = UserProfileActivityBinding.inflate(layoutInflater).apply {
            setContentView(root)
            setSupportActionBar(toolbar)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setTitle("")
            }
            // Must be assigned before onRefresh runs below, since onRefresh reads its links; a
            // missing or wrongly typed extra aborts onCreate with IllegalArgumentException.
            this@UserProfileActivity.authenticationDocument = intent.getParcelableExtra<Parcelable>(
                ARG_AUTHENTICATION_DOCUMENT
            ) as? AuthenticationDocument ?: throw IllegalArgumentException("[$ARG_AUTHENTICATION_DOCUMENT] is required")

            recyclerView.layoutManager = LinearLayoutManager(this@UserProfileActivity)
            // With no item animator, the whole-list resubmissions made on each block change redraw
            // without change animations.
            recyclerView.itemAnimator = null
            recyclerView.adapter = adapter
            swipeRefreshLayout.setOnRefreshListener(this@UserProfileActivity)
        }

        catalogViewModel.getState().observe(this) { state ->
            when (state) {
                // Nothing is shown for loading; the swipe indicator is stopped only by
                // submitCollections.
                CatalogProfileViewModel.ProfileState.Loading -> {
                }

                is CatalogProfileViewModel.ProfileState.Removed -> {
                    finish()
                }

                is CatalogProfileViewModel.ProfileState.Failed -> {
                    ToastHelper.showMessage(
                        this@UserProfileActivity, getString(R.string.datas_parse_failed)
                    )
                }

                is CatalogProfileViewModel.ProfileState.Browsing -> {
                    // datasValue is JSON text parsed into ProfileBean; on a parse error the
                    // exception and the raw JSON are reported, profileBean stays null and the
                    // header is left unchanged.
                    val reader = state.datasValue
                    var profileBean: ProfileBean? = null
                    try {
                        profileBean = Gson().fromJson(
                            reader,
                            object : TypeToken<ProfileBean?>() {}.type
                        )
                    } catch (e: Exception) {
                        Timber.e(e)
                        FirebaseCrashlytics.getInstance().apply {
                            setCustomKey("type", ProfileBean::class.simpleName ?: "?")
                            setCustomKey("json", reader)
                            recordException(e)
                        }
                    }

                    profileBean?.let {
                        // The title extra is asserted non-null; checkAuthenticationStatus then
                        // resubmits the list, which is what makes the new header appear.
                        profileInfo = UserProfileInfo(intent.getStringExtra(ARG_TITLE)!!, profileBean)
                        checkAuthenticationStatus()
                    }
                }

                is CatalogProfileViewModel.ProfileState.LoggedOut -> {
                    // Only the disconnect item is hidden here; the remove item keeps whatever
                    // visibility it had.
                    menu?.findItem(R.id.menu_disconnect)?.isVisible = false
                }
            }
        }

        // Performs the first load with the same path as a swipe refresh.
        onRefresh()
    }

    override fun onRefresh() {
        // Reloads the profile, empties the three lists, then for each list type takes the first
        // link whose rels contain that spec URI and whose media type matches OPDS2; with no such
        // link that list stays empty and no block appears.
        requireCatalogViewModel().loadProfileData(this)

        bookshelfCollections.clear()
        loanHistoryCollections.clear()
        wishlistCollections.clear()

        authenticationDocument.links.find {
            it.rels.contains("http://opds-spec.org/shelf") && it.mediaType.matches(MediaType.OPDS2)
        }?.apply {
            val title = getString(R.string.bookshelf_title)
            loadBlock(this, title, blockType = OPDSBookshelfModel.BlockType.BOOKSHELF, opdsCollections = bookshelfCollections)
        }
        authenticationDocument.links.find {
            it.rels.contains("http://opds-spec.org/history") && it.mediaType.matches(MediaType.OPDS2)
        }?.apply {
            val title = getString(R.string.loan_history)
            loadBlock(this, title, blockType = OPDSBookshelfModel.BlockType.LOAN_HISTORY, opdsCollections = loanHistoryCollections)
        }
        authenticationDocument.links.find {
            it.rels.contains("http://opds-spec.org/wishlist") && it.mediaType.matches(MediaType.OPDS2)
        }?.apply {
            val title = getString(R.string.wishlist)
            loadBlock(this, title, blockType = OPDSBookshelfModel.BlockType.WISHLIST, opdsCollections = wishlistCollections)
        }
    }

    /**
     * Maps a block type back to its list; a null block type gives null, which makes onBlockClicked
     * return before loading.
     */
    private fun getCollectionsForBlock(blockType: OPDSBookshelfModel.BlockType?): MutableList<ShelfBookItem>? = when (blockType) {
        OPDSBookshelfModel.BlockType.BOOKSHELF -> bookshelfCollections
        OPDSBookshelfModel.BlockType.LOAN_HISTORY -> loanHistoryCollections
        OPDSBookshelfModel.BlockType.WISHLIST -> wishlistCollections
        else -> null
    }

    /**
     * The order here (header, bookshelf, loan history, wishlist) is the on-screen order whatever
     * order the loads finish in.
     */
    private fun submitCollections() {
        adapter.setItems(
            listOfNotNull(profileInfo)
                .plus(bookshelfCollections)
                .plus(loanHistoryCollections)
                .plus(wishlistCollections))
        // Every call stops the refresh indicator and scrolls to the top, including each
        // intermediate upsert during loading.
        binding.swipeRefreshLayout?.isRefreshing = false
        binding.recyclerView.scrollToPosition(0)
    }

    private fun upsertCollection(opdsBookshelfModel: OPDSBookshelfModel, status: ShelfBookStatus, opdsCollections: MutableList<ShelfBookItem>) {
        // Items match on moreLink href joined with title; a null href joins as the text "null", so
        // href "a/shelf" with title "Shelf" gives "a/shelfShelf", and two null-href items with
        // equal titles collide.
        val itemPosition = opdsCollections.indexOfFirst {
            (it.model.moreLink?.href + it.model.title) == (opdsBookshelfModel.moreLink?.href + opdsBookshelfModel.title)
        }
        if (itemPosition < 0) {
            opdsCollections.add(ShelfBookItem(status, opdsBookshelfModel))
        } else {
            // A match is replaced at the same index, keeping its screen position; otherwise the
            // item is appended at the end of that list.
            opdsCollections[itemPosition] = opdsCollections[itemPosition].copy(status, opdsBookshelfModel)
        }
        submitCollections()
    }

    /**
     * Reads the stored authentication for this catalogue by document id; with no record both menu
     * items are hidden, otherwise disconnect follows isAuthenticated and remove follows the
     * canDelete permission.
     */
    fun checkAuthenticationStatus() {
        lifecycleScope.launch {
            val authentication = CantookDatabase.getInstance(this@UserProfileActivity).authenticationDao().getAuthenticationById(authenticationDocument.id)
            val disconnectMenu = menu?.findItem(R.id.menu_disconnect)
            val removeMenu = menu?.findItem(R.id.menu_remove)
            disconnectMenu?.isVisible = authentication?.isAuthenticated(this@UserProfileActivity) ?: false
            removeMenu?.isVisible = authentication?.permissions?.canDelete ?: false
            // Resubmits so that a profileInfo set just before this call is displayed.
            submitCollections()
        }
    }

    fun loadBlock(link: Link, title: String, authenticationId: String? = null, opdsCollections: MutableList<ShelfBookItem>, blockType: OPDSBookshelfModel.BlockType) {
        lifecycleScope.launch {
            // The placeholder carries the link in both link slots, so its key is link.href plus
            // the caller's title.
            var opdsBookshelfModel = OPDSBookshelfModel(title, link, null, link, blockType = blockType)

            // This shows the block in a loading state at once. Its title, the caller's, is part of its
            // upsert key, so the failed block below or a retry replaces it.
            upsertCollection(opdsBookshelfModel, ShelfBookStatus.START, opdsCollections)

            // authenticationId is null for the loads started by onRefresh and is the block's
            // document id for a retry.
            val result = requireCatalogViewModel().loadFeed(link.href, authenticationId)
            if (result.isSuccess) {
                val parseData = result.getOrThrow()
                // The START placeholder added above is located by href alone, because its
                // title differs from the block titles that replace it. An earlier load of the
                // same list may have replaced it already.
                val itemPosition = opdsCollections.indexOfFirst {
                    it.model.moreLink?.href == link.href
                }
                if (itemPosition >= 0) opdsCollections.removeAt(itemPosition)

                // Falls back to a single block when no group has publications
                var groupBlockAdded = false
                // Each group with publications becomes its own SUCCESS block keyed by the group's
                // self link and title; for groups "Current" with 3 publications and "Reserved"
                // with none, only "Current" is shown.
                if (parseData.feed?.groups?.isNotEmpty() == true) {
                    parseData.feed?.groups?.apply {
                        filter { it.publications.isNotEmpty() }.forEach {
                            val selfLink = OPDSUtilities.getInstance(this@UserProfileActivity).findSelfLink(it.links)
                            val block = OPDSBookshelfModel(it.title, selfLink, null, selfLink, blockType = blockType)
                            block.publicationsForGroup = it.publications
                            upsertCollection(block, ShelfBookStatus.SUCCESS, opdsCollections)
                            groupBlockAdded = true
                        }
                    }
                }
                // The single fallback block takes the feed title, or the caller's title when the
                // feed has none, and is EMPTY when its publications list is empty.
                if (!groupBlockAdded) {
                    opdsBookshelfModel = opdsBookshelfModel.copy(
                        parseData.feed?.title ?: title,
                        link,
                        parseData,
                        link
                    )
                    upsertCollection(
                        opdsBookshelfModel,
                        if (opdsBookshelfModel.publications.isEmpty()) ShelfBookStatus.EMPTY else ShelfBookStatus.SUCCESS,
                        opdsCollections
                    )
                }
            }

            // The failed block is rebuilt with the caller's title and link, so its key equals the
            // START placeholder's and it takes the placeholder's place instead of adding a row.
            if (result.isFailure) {
                Timber.e(result.exceptionOrNull()!!)
                opdsBookshelfModel = opdsBookshelfModel.copy(
                    title,
                    link,
                    null,
                    link
                )
                upsertCollection(opdsBookshelfModel, ShelfBookStatus.FAILURE, opdsCollections)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_user_profile, menu)
        // The inflated menu is captured later in onPrepareOptionsMenu, not here.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The view model handles removal; a resulting Removed state finishes the activity
            // through the observer in onCreate.
            R.id.menu_remove -> {
                // Remove catalog
                requireCatalogViewModel().onClickRemove(this)
            }

            R.id.menu_disconnect -> {
                // Disconnect from the catalog
                requireCatalogViewModel().onClickDisconnect(this)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Keeps the menu so asynchronous results can toggle items; before this runs, those toggles
        // are skipped.
        this.menu = menu
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Up closes this screen instead of navigating to a declared parent.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Returning the delegated property forces the view model to be created on first call.
     */
    private fun requireCatalogViewModel(): CatalogProfileViewModel {
        return catalogViewModel
    }

    /**
     * Inner so that retries can reach the activity's lists and loadBlock.
     */
    private inner class CollectionCallbacks :
        ShelfBookItemAdapter.Listener,
        PublicationListConfig.ItemClickListener {
        override fun onMoreClicked(opdsBookshelfModel: OPDSBookshelfModel) {
            // A block without a more link does nothing when its more button is tapped.
            opdsBookshelfModel.moreLink?.let {
                OPDSActivity.startWithLink(
                    this@UserProfileActivity,
                    it
                )
            }
        }

        override fun onBlockClicked(opdsBookshelfModel: OPDSBookshelfModel) {
            // Retries a block with its own more link, title and authentication id; a null block
            // type returns here, so the later blockType assertion cannot fail.
            val collections = getCollectionsForBlock(opdsBookshelfModel.blockType) ?: return
            loadBlock(
                opdsBookshelfModel.moreLink ?: return,
                opdsBookshelfModel.title,
                opdsBookshelfModel.authenticationDocument?.id,
                opdsCollections = collections,
                blockType = opdsBookshelfModel.blockType!!
            )
        }

        /**
         * Taps on an empty block are ignored.
         */
        override fun onBlockEmptyClicked(opdsBookshelfModel: OPDSBookshelfModel) {}

        override fun onPublicationLongPress(publication: Publication): Boolean {
            // Returning true consumes the long press after the bottom sheet is shown.
            BookInfoBottomSheetDialogFragment.newRemoteInstance(
                publication,
                BookInfoBottomSheetDialogFragment.ACTION_REMOTE
            )
                .show(supportFragmentManager, "Dialog")
            return true
        }

        override fun onPublicationOpen(publication: Publication) {
            // A link found by getPublicationLink is opened in preference to the publication itself.
            LinkUtils.getPublicationLink(publication)?.let {
                OPDSActivity.startWithLink(
                    this@UserProfileActivity,
                    it
                )
            } ?: OPDSActivity.startWithPublication(
                this@UserProfileActivity,
                publication
            )
        }
    }
}
