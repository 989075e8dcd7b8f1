/*
 * Shows a bottom sheet with details and actions for one book, either a stored MPublication or a
 * remote OPDS Publication, chosen by the actionType argument. setupContent binds the views, reads
 * the arguments written by the companion factories and dispatches on actionType. Local books get
 * open, delete, edit, return, renew, download/offload and read-state actions backed by the
 * database, the presenter and EventBus. Remote books get price and acquisition buttons whose
 * clicks funnel into handleLink, which picks by rel and media type whether to open, download,
 * fetch an LCP file or call borrowOrHold. borrowOrHold can replace publication and re-enter
 * showRemoteBook or handleLink, while download progress and import results arrive as EventBus
 * events between setupContent and onDestroyView.
 */
package com.lanredor.android.widgets

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.lanredor.android.R
import com.lanredor.android.bean.ButtonConfigModel
import com.lanredor.android.bean.DownloadModel
import com.lanredor.android.bean.config.BrandingConfig
import com.lanredor.android.bean.event.BookRenewEvent
import com.lanredor.android.bean.event.BookReturnEvent
import com.lanredor.android.bean.event.EditCollectionsSuccessEvent
import com.lanredor.android.bean.event.EditSubjectsSuccessEvent
import com.lanredor.android.bean.event.ImportBookFinishedEvent
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.MCollection
import com.lanredor.android.data.database.bean.MPublication
import com.lanredor.android.data.database.bean.MPublicationSubject
import com.lanredor.android.data.database.bean.MSubject
import com.lanredor.android.ui.library.listener.OnViewClickListener
import com.lanredor.android.ui.opds.OPDSActivity
import com.lanredor.android.ui.opds.OpdsViewType
import com.lanredor.android.utils.AppLogger
import com.lanredor.android.utils.DisplayFormatter
import com.lanredor.android.utils.FileDownloadUtilities
import com.lanredor.android.utils.FragmentUtils
import com.lanredor.android.utils.OPDSUtilities
import com.lanredor.android.utils.PublicationOpener
import com.lanredor.android.utils.TimeFormatter
import com.lanredor.android.utils.ToastHelper
import com.lanredor.android.utils.opds.extensions.LinkUtils
import com.lanredor.android.utils.opds.extensions.actionTitle
import com.lanredor.android.utils.opds.extensions.createClient
import com.lanredor.android.utils.opds.extensions.createDefault
import com.lanredor.android.utils.opds.extensions.hashedPassphraseHex
import com.lanredor.android.utils.opds.extensions.isLcpAcquisition
import com.lanredor.android.utils.opds.extensions.isOpdsAcquisition
import com.lanredor.android.utils.opds.extensions.isOpdsBorrow
import com.lanredor.android.utils.opds.extensions.mainContributors
import com.google.android.material.bottomsheet.BottomSheetBehavior
import core.mvp.base.module.presenter.BookInfoPresenter
import core.mvp.base.module.view.BookInfoView
import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.readium.r2.opds.OPDS1Parser
import org.readium.r2.opds.OPDS2Parser
import org.readium.r2.shared.UserException
import org.readium.r2.shared.extensions.getPublicationOrNull
import org.readium.r2.shared.extensions.putPublication
import org.readium.r2.shared.opds.Availability
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.filterByRel
import org.readium.r2.shared.publication.opds.availability
import org.readium.r2.shared.publication.opds.holds
import org.readium.r2.shared.publication.opds.price
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.http.HttpException
import org.readium.r2.shared.util.http.HttpRequest
import org.readium.r2.shared.util.mediatype.MediaType
import timber.log.Timber

/**
 * Implements BookInfoView for BookInfoPresenter and is itself a CoroutineScope whose context is
 * only Dispatchers.Main, so the bare launch calls here run on the main thread with no Job of their
 * own, while other work uses lifecycleScope or viewLifecycleOwner.lifecycleScope.
 */
class BookInfoBottomSheetDialogFragment : BaseBottomSheetDialogFragment<BookInfoPresenter>(),
    BookInfoView, CoroutineScope {
    /**
     * Every lateinit view field is assigned in bindViews from requireView(), so reading any of
     * them before setupContent has run throws UninitializedPropertyAccessException.
     */
    private lateinit var coverView: ImageView
    private lateinit var titleView: TextView
    private lateinit var authorView: TextView
    private lateinit var progressionView: TextView
    private lateinit var editSubjectsButton: View

    private lateinit var editCollectionsButton: View
    /**
     * Local-only button whose title and icon switch between download and offload in
     * setUpViewForLocalBook; it is hidden when the book is neither downloadable nor offloadable.
     */
    private lateinit var swapVersionButton: View
    private lateinit var swapVersionButtonTitle: TextView
    private lateinit var swapVersionButtonIcon: ImageView

    private lateinit var deleteButton: View
    /**
     * Both buttons serve both modes: local books use primaryButton to open the book, while remote
     * books get text and listeners set later by the coroutines in checkPublicationDownloadStatus
     * and checkPublicationSampleDownloadStatus.
     */
    private lateinit var primaryButton: TextView
    private lateinit var secondaryButton: TextView

    //opds

    var link: Link? = null
    /**
     * Set when the sheet's link or a scanned publication link is a borrow link; it switches the
     * success texts in handleLink and handleDownloadProgress to the loan wording.
     */
    var borrowed = false
    /**
     * Row of remote buttons; it is hidden once a download or borrow starts so the status area
     * takes its place, and borrowOrHold can show it again next to a status.
     */
    private lateinit var remoteLayout: LinearLayout
    private lateinit var localActionLayout: LinearLayout
    private lateinit var returnActionLayout: LinearLayout
    private lateinit var extendActionLayout: LinearLayout
    /**
     * Status area holding progressBar and statusView; only setStatusLayoutVisible makes it
     * visible, and setUpViewForLocalBook forces it GONE for local books.
     */
    private lateinit var opdsStatusLayout: LinearLayout
    /**
     * Read/unread toggle row, shown only for local books, with tvvisibility and ivvisibility as
     * its label and icon.
     */
    private lateinit var visibilityLayout: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var statusView: TextView
    /**
     * Hidden open button that onBookImported reveals for an imported book that is not Rwpm.
     */
    private lateinit var actionButton: TextView
    private lateinit var tvvisibility: TextView
    private lateinit var ivvisibility: ImageView

    /**
     * Stays -1 when the argument is missing; then neither setup branch in setupContent runs.
     */
    var actionType = -1
    /**
     * Starts as the publication from the arguments; borrowOrHold overwrites it with the
     * publication parsed from the borrow response, and later calls to showRemoteBook and
     * handleLink then work on that new value.
     */
    var publication: Publication? = null
    private var remotePublication: Publication? = null

    /**
     * Lazy because requireContext only works once the fragment is attached; setUpViewForLocalBook
     * reads its lcp Return and renew switches.
     */
    private val brandingConfig: BrandingConfig by lazy {
        BrandingConfig.get(requireContext())
    }

    /**
     * Set from the stored MPublication in setUpViewForLocalBook and stays 0 for remote books;
     * showLoading queries and SubjectSelectionCallback writes use it as the book key, so they need
     * that setup to have run first.
     */
    var publicationId = 0
    /**
     * Current memberships of the book: showLoading adds each query emission to these lists, and a
     * selection callback clears and refills them.
     */
    var selectedCollections: MutableList<MCollection> = ArrayList()
    var selectedSubjects: MutableList<MSubject> = ArrayList()
    /**
     * Full lists from the presenter; they stay unset until the first emission, so opening an edit
     * dialog before that throws.
     */
    lateinit var mAllCollections: List<MCollection>
    lateinit var mAllSubjects: List<MSubject>

    override fun getLayoutId(): Int {
        return R.layout.bottom_sheet_dialog_book_info
    }

    /**
     * Only creates the presenter; view lookup waits for setupContent, because bindViews needs
     * requireView().
     */
    override fun initViews() {
        presenter = BookInfoPresenter()
    }

    override fun setupContent() {
        bindViews()

        actionType = arguments?.getInt(actionTypeKey) ?: -1
        link = arguments?.getParcelable(linkKey)
        // Reads back what putPublication stored; for local instances this is null, which makes
        // showRemoteBook return right away if it is ever reached.
        publication = arguments?.getPublicationOrNull()
        when (actionType) {
            ACTION_LOCAL -> setUpViewForLocalBook()

            ACTION_REMOTE, ACTION_OPDS -> showRemoteBook()
        }

        // The isRegistered check keeps a repeated setupContent from registering twice, which
        // EventBus rejects with an exception; onDestroyView removes the registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Reports the success state at once, then for local books only subscribes to four presenter
     * flows as LiveData bound to viewLifecycleOwner. Each emission replaces mAllCollections and
     * mAllSubjects, while the per-book results are added to selectedCollections and
     * selectedSubjects rather than assigned.
     */
    override fun showLoading() {
        this.setLoadingState(STATE_SUCCESS)
        //get app data
        if (actionType == ACTION_LOCAL) {
            presenter.getAllCollections(requireActivity()).asLiveData().observe(viewLifecycleOwner) {
                mAllCollections = it
            }
            presenter.getAllSubjects(requireActivity()).asLiveData().observe(viewLifecycleOwner) {
                mAllSubjects = it
            }
            //get current publication data
            presenter.getCollectionsOfPublication(requireActivity(), publicationId).asLiveData().observe(viewLifecycleOwner) {
                selectedCollections.addAll(it)
            }
            // The subject list of the book, fetched the same way as its collections and keyed by
            // publicationId.
            presenter.getSubjectsOfPublication(requireActivity(), publicationId).asLiveData().observe(viewLifecycleOwner) {
                selectedSubjects.addAll(it)
            }
        }

    }


    //opds
    private fun showStatus(status: String, remoteLayoutVisible: Boolean = false) {
        // Returns when detached because getString and the views need a host. The text is set on
        // the calling thread right away, while the visibility change is posted: status layout
        // shown, spinner hidden, and remoteLayout hidden unless the caller passes true.
        if (!isAdded) return
        setStatusLayoutVisible(false, remoteLayoutVisible)
        statusView.text = status
    }

    /**
     * Acts on one link of the current publication. A download that already exists for the
     * publication only has its progress shown. Otherwise the first matching branch wins: buy,
     * borrow, subscribe, non-sample LCP license, audiobook, EPUB, PDF, any acquisition, then
     * sample; a link matching none of them does nothing.
     */
    private fun handleLink(link: Link) {
        val publication = publication ?: return
        val activity = activity ?: return
        // The publication's own self link is preferred and is passed on as the source link to
        // openLink and downloadLcp; the link the sheet was opened with is the fallback.
        val sourcelink =
            OPDSUtilities.getInstance(activity).findSelfLink(publication.links)
                ?: this.link

        // A non-null model means this publication already has a download in progress or finished,
        // so no second download is started.
        val downloadModel = FileDownloadUtilities.getInstance(activity).findDownloadModel(
            publication
        )
        if (downloadModel != null) {
            AppLogger.log("downloadModel not null")
            setStatusLayoutVisible(false, false)
            handleDownloadProgress(downloadModel)
            return
        }
        // rels is matched by exact string, so a sample link fails the plain acquisition checks
        // below unless it also carries that rel, and isSample keeps it out of the media-type
        // branches.
        val isSample = link.rels.contains("http://opds-spec.org/acquisition/sample")
        if (link.rels.contains("http://opds-spec.org/acquisition/buy")) {
            setStatusLayoutVisible(true, false)
            openLink(link, sourcelink, publication)
        } else if (link.rels.contains("http://opds-spec.org/acquisition/borrow")) {
            // A borrow link without availability falls through the let and does nothing at all.
            link.properties.availability?.let { availability ->
                if (availability.state == Availability.State.RESERVED) {
                    setStatusLayoutVisible(false, false)
                    var status = getString(R.string.in_hold_queue)
                    availability.until?.let {
                        status += "\n"
                        status += String.format(
                            getString(R.string.publication_util_message),
                            TimeFormatter.formatDate(it)
                        )
                    }
                    link.properties.holds?.let {
                        if (it.total != null && it.position != null) {
                            status += "\n"
                            status += String.format(
                                getString(R.string.publication_total_message),
                                it.position,
                                it.total
                            )
                        }
                    }
                    showStatus(status)
                } else {
                    // READY first shows the loan-available text with its end date; every
                    // non-RESERVED state then shows the spinner and calls borrowOrHold, whose
                    // outcome replaces this status.
                    if (availability.state == Availability.State.READY) {
                        var status = getString(R.string.loan_available_now)
                        availability.until?.let {
                            status += String.format(
                                getString(R.string.loan_expire_on_message),
                                TimeFormatter.formatDate(
                                    it
                                )
                            )
                        }
                        showStatus(status)
                    }
                    setStatusLayoutVisible(true, false)
                    borrowOrHold(link)
                }
            }
        } else if (link.rels.contains("http://opds-spec.org/acquisition/subscribe")) {
            setStatusLayoutVisible(true, false)
            openLink(link, sourcelink, publication)
        } else if (link.rels.contains("http://opds-spec.org/acquisition") && !isSample && link.mediaType.matches(
                MediaType.LCP_LICENSE_DOCUMENT
            )
        ) {
            // LCP license documents reach openLink's isLcpAcquisition branch; the status text
            // differs only by whether the sheet was opened through a borrow link.
            setStatusLayoutVisible(true, false)
            openLink(link, sourcelink, publication)
            if (borrowed) {
                showStatus(getString(R.string.loan_downloading))
            } else {
                showStatus(getString(R.string.loading))
            }
        } else if (!isSample && link.mediaType.matchesAny(
                MediaType.READIUM_AUDIOBOOK,
                MediaType.READIUM_AUDIOBOOK_MANIFEST
            )
        ) {
            // This branch alone posts its work to the UI thread and returns early; requireActivity
            // throws if the fragment is detached by then.
            requireActivity().runOnUiThread {
                setStatusLayoutVisible(true, false)
                openLink(link, sourcelink, publication)
                showStatus(getString(R.string.loading))
            }
            return
        } else if (!isSample && link.mediaType.matches(MediaType.EPUB)) {
            setStatusLayoutVisible(true, false)
            openLink(link, sourcelink, publication)
            showStatus(getString(R.string.loading))
        } else if (!isSample && link.mediaType.matches(MediaType.PDF)) {
            setStatusLayoutVisible(true, false)
            openLink(link, sourcelink, publication)
            showStatus(getString(R.string.loading))
        } else if (link.rels.contains("http://opds-spec.org/acquisition")) {
            // Any remaining acquisition link, e.g. a sample that also carries the plain
            // acquisition rel, is opened the same way.
            setStatusLayoutVisible(true, false)
            openLink(link, sourcelink, publication)
            showStatus(getString(R.string.loading))
        } else if (link.rels.contains("http://opds-spec.org/acquisition/sample")) {
            // Reached only by links whose sole acquisition-related rel is the sample rel.
            setStatusLayoutVisible(true, false)
            openLink(link, sourcelink, publication)
            showStatus(getString(R.string.loading))
        }
    }

    /**
     * Runs both directly and for each DownloadModel event. It matches by metadata title against
     * the argument publication, not the possibly replaced publication field, so events for books
     * with another title are ignored. progress is a fraction: 1.0 or more is finished, exactly
     * -1.0 marks failure, anything else is a percentage, e.g. 0.437 gives 43 because toInt
     * truncates.
     */
    private fun handleDownloadProgress(downloadModel: DownloadModel) {
        if (!isAdded) return
        val targetPublication = downloadModel.publication
        val publication = arguments?.getPublicationOrNull()
        if (targetPublication == null || publication == null) return
        if (targetPublication.metadata.title == publication.metadata.title) {
            // A model without progress leaves the status unchanged.
            val progress = downloadModel.progress ?: return
            setStatusLayoutVisible(false, false)
            if (progress >= 1.0) {
                // For loans the end date comes from the availability of the download model's own
                // link, and the text ends without a date when it has none.
                if (borrowed) {
                    val availability = downloadModel.link?.properties?.availability
                    availability?.until?.let {
                        showStatus(
                            getString(R.string.loan_download_successfully) + String.format(
                                getString(
                                    R.string.loan_download_successfully_two
                                ),
                                TimeFormatter.formatDate(it)
                            )
                        )
                    } ?: run {
                        showStatus(getString(R.string.loan_download_successfully))
                    }
                } else {
                    showStatus(getString(R.string.publication_added))
                }
            } else if (progress == -1.0) {
                //Download failure
                showStatus(getString(R.string.download_failed))
            } else {
                showStatus(
                    String.format(
                        getString(R.string.loading_progression),
                        (progress * 100).toInt()
                    ) + "% " + getString(R.string.done)
                )
            }
        }
    }


    /**
     * Chooses by media type before link kind: OPDS feeds open OPDSActivity, HTML goes through
     * OPDSUtilities, and for other types borrow links run OpenLinkCoroutine in the view's
     * lifecycle scope, LCP acquisitions go to downloadLcp, and other publication types start
     * downloadWithPermission with this fragment as an argument. Any other type does nothing.
     */
    private fun openLink(link: Link, sourcelink: Link?, publication: Publication?) {
        val activity = activity ?: return
        val mediaType = link.mediaType
        val opdsUtilities =
            OPDSUtilities.getInstance(activity)
        if (mediaType.isOpds) {
            OPDSActivity.startWithLink(activity, link)
        } else if (mediaType.isHtml) {
            // An HTML acquisition link is handed over as a link, any other HTML link by its bare
            // href.
            if (link.isOpdsAcquisition) {
                opdsUtilities.openLink(link, activity)
            } else {
                opdsUtilities.openUrl(link.href, activity)
            }
        } else if (link.isOpdsBorrow) {
            viewLifecycleOwner.lifecycleScope.launch {
                OpenLinkCoroutine(activity, link, opdsUtilities).run()
            }
        } else if (link.isLcpAcquisition) {
            downloadLcp(link, sourcelink, publication)
        } else if (mediaType.isPublication) {
            AppLogger.log("link href======" + link.href)
            FileDownloadUtilities.getInstance(activity).downloadWithPermission(
                link, publication,
                this
            )
        }
    }


    /**
     * Runs in viewLifecycleOwner.lifecycleScope, so it stops with the view, and viewLifecycleOwner
     * itself throws if no view exists when this is called. Any exception becomes a status: a
     * UserException supplies its own localized message, anything else the generic download
     * failure.
     */
    private fun downloadLcp(link: Link, sourcelink: Link?, publication: Publication?) {
        viewLifecycleOwner.lifecycleScope.launch {
            val context = activity ?: return@launch
            try {
                setStatusLayoutVisible(false, false)
                FileDownloadUtilities.getInstance(context)
                    .downloadAndImportLCPFile(
                        context,
                        link.href,
                        link.properties.hashedPassphraseHex,
                        publication,
                        sourcelink
                    )
                // On success the end date comes from the clicked link's availability; without one
                // the plain added text is shown.
                val availability = link.properties.availability
                availability?.until?.let {
                    showStatus(
                        getString(R.string.loan_download_successfully) + String.format(
                            getString(
                                R.string.loan_download_successfully_two
                            ),
                            TimeFormatter.formatDate(it)
                        )
                    )
                } ?: run {
                    showStatus(getString(R.string.publication_added))
                }
            } catch (e: Exception) {
                showStatus((e as? UserException)?.getUserMessage(context) ?: getString(R.string.download_failed))
            }
        }
    }


    //Init Views
    private fun bindViews() {
        // requireView throws unless the view exists, so setupContent must run after the view is
        // created.
        val contentView = requireView()
        coverView = contentView.findViewById(R.id.iv_cover)
        titleView = contentView.findViewById(R.id.tv_title)
        authorView = contentView.findViewById(R.id.tv_author)
        progressionView = contentView.findViewById(R.id.tv_progression)
        editSubjectsButton = contentView.findViewById(R.id.btn_edit_categories)
        editCollectionsButton = contentView.findViewById(R.id.btn_edit_collections)
        swapVersionButton = contentView.findViewById(R.id.btn_swapVersion)
        swapVersionButtonTitle = contentView.findViewById(R.id.btn_swapVersionTitle)
        swapVersionButtonIcon = contentView.findViewById(R.id.btn_swapVersionIcon)
        deleteButton = contentView.findViewById(R.id.btn_delete)
        primaryButton = contentView.findViewById(R.id.btn_primary)
        secondaryButton = contentView.findViewById(R.id.btn_secondary)

        //opds
        remoteLayout = contentView.findViewById(R.id.ll_remote)
        localActionLayout = contentView.findViewById(R.id.ll_action_local)
        returnActionLayout = contentView.findViewById(R.id.ll_return)
        extendActionLayout = contentView.findViewById(R.id.ll_extend)
        opdsStatusLayout = contentView.findViewById(R.id.ll_status_opds)
        visibilityLayout = contentView.findViewById(R.id.ll_visibility)
        progressBar = contentView.findViewById(R.id.progressbar)
        statusView = contentView.findViewById(R.id.tv_status)
        actionButton = contentView.findViewById(R.id.btn_action)
        tvvisibility = contentView.findViewById(R.id.tv_visibility)
        ivvisibility = contentView.findViewById(R.id.iv_visibility)
    }

    /**
     * Fills the sheet from the serialized MPublication and wires every local action; it returns
     * silently when that argument is missing or has another type, leaving the views unwired.
     */
    fun setUpViewForLocalBook() {
        val publication = arguments?.getSerializable(dataKey) as? MPublication ?: return
        Glide.with(this).load(publication.cover).into(coverView)
        titleView.text = publication.title
        // Return and renew rows each need both their branding switch and a non-null expires on the
        // book.
        if (brandingConfig.features.drm.lcp.Return) {
            returnActionLayout.isVisible = publication.expires != null
        } else {
            returnActionLayout.isVisible = false
        }
        if (brandingConfig.features.drm.lcp.renew) {
            extendActionLayout.isVisible = publication.expires != null
        } else {
            extendActionLayout.isVisible = false
        }
        // isDownloadable is checked first, so a book flagged both ways shows Download.
        if (publication.isDownloadable) {
            swapVersionButtonTitle.text = getString(R.string.download)
            swapVersionButtonIcon.setImageResource(R.drawable.ic_download)
            swapVersionButton.isVisible = true
        } else if (publication.isOffloadable) {
            swapVersionButtonTitle.text = getString(R.string.offload)
            swapVersionButtonIcon.setImageResource(R.drawable.ic_offload)
            swapVersionButton.isVisible = true
        } else {
            swapVersionButton.isVisible = false
        }
        opdsStatusLayout.visibility = View.GONE
        publicationId = publication.id
        // Authors are joined on each emission, e.g. [Ann, Bo] gives "Ann, Bo", and an empty list
        // clears the field.
        CantookDatabase.getInstance(requireActivity())
            .contributorDao()
            .getContributors(publication.id)
            .asLiveData()
            .observe(viewLifecycleOwner) {
                val text = StringBuilder()
                for (i in it.indices) {
                    if (i > 0) text.append(", ")
                    text.append(it[i].name)
                }
                authorView.text = text.toString()
            }

        // Runs in this fragment's main-thread scope, so progressionView is written on the main
        // thread.
        launch {
            val progression = CantookDatabase.getInstance(requireActivity()).publicationDao().getProgression(publication.id)
            progressionView.text = DisplayFormatter.formatProgression(progression)
        }

        primaryButton.visibility = View.VISIBLE
        primaryButton.text = publication.openTitle(primaryButton.context)

        // listener is the shared companion field set by newLocalInstance; when it is null only the
        // dismiss happens.
        deleteButton.setOnClickListener {
            listener?.onDelete(publication)
            dismiss()
        }
        editSubjectsButton.setOnClickListener { showEditSubjectsDialog() }
        editCollectionsButton.setOnClickListener { showEditCollectionsDialog() }
        // The sheet is dismissed first; a fragment already detached at that point opens nothing.
        primaryButton.setOnClickListener {
            dismiss()
            val activity = activity
            if (activity != null) {
                PublicationOpener.getInstance(activity).open(activity, publication)
            }
        }
        // SwapVersionClickListener gets this fragment and the book.
        swapVersionButton.setOnClickListener(SwapVersionClickListener(this, publication))

        // Return and renew are posted as events for a subscriber elsewhere; this sheet only
        // closes.
        returnActionLayout.setOnClickListener {
            EventBus.getDefault().post(BookReturnEvent(publication))
            dismiss()
        }
        extendActionLayout.setOnClickListener {
            EventBus.getDefault().post(BookRenewEvent(publication))
            dismiss()
        }

        visibilityLayout.isVisible = true
        // The label starts from publication.finished; VisibilityClickListener gets this fragment
        // and the book.
        markVisibility(publication.finished)
        visibilityLayout.setOnClickListener(VisibilityClickListener(this, publication))
    }

    /**
     * Draws the header and price of the remote publication, then splits on actionType:
     * ACTION_REMOTE builds the button row, while ACTION_OPDS hides it and acts on the passed link
     * right away. borrowOrHold re-enters this after a borrow, having switched actionType to
     * ACTION_REMOTE.
     */
    fun showRemoteBook() {
        val publication = publication ?: return

        Glide.with(this).load(
            OPDSUtilities.getInstance(requireActivity()).getCoverUrl(publication)
        ).dontAnimate()
            .centerCrop()
            .into(coverView)
        titleView.text = publication.metadata.title
        authorView.text = OPDSUtilities.getInstance(requireActivity())
            .joinContributorNames(publication.metadata.mainContributors)
        progressionView.visibility = View.GONE
        localActionLayout.visibility = View.GONE

        // The loop keeps the price of the last link that has one. EUR goes through formatPrice,
        // known currencies get a symbol, e.g. USD 9.99 gives "$9.99", and unknown codes are
        // prefixed with the code itself, e.g. "CHF9.99".
        var price = ""
        for (link in publication.links) {
            val value = link.properties.price?.value
            val prefix = when (link.properties.price?.currency) {
                "CAD" -> "C$"
                "EUR" -> "€"
                "GBP" -> "￡"
                "USD" -> "$"
                else -> ""
            }
            if (value != null) {
                price = if ("EUR" == link.properties.price?.currency) {
                    OPDSUtilities.getInstance(requireActivity()).formatPrice(value)
                } else {
                    if (!TextUtils.isEmpty(prefix)) {
                        prefix + value
                    } else {
                        link.properties.price?.currency + value
                    }
                }
            }
        }
        // showSecondaryButton runs first because its result tells bindMainButton whether a sample
        // button may still be added.
        if (actionType == ACTION_REMOTE) {
            remoteLayout.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
            bindMainButton(
                publication,
                primaryButton,
                price,
                showSecondaryButton(publication)
            )
        } else if (actionType == ACTION_OPDS) {
            remoteLayout.visibility = View.GONE
            // A null link leaves only the header; a borrow link sets borrowed before handleLink so
            // later status texts use the loan wording.
            link?.let {
                if (it.rels.contains("http://opds-spec.org/acquisition/borrow")) {
                    borrowed = true
                }
                handleLink(it)
            }
        }
    }


    /**
     * true offers mark-as-unread with the crossed-out icon, false offers mark-as-read with the
     * plain icon.
     */
    fun markVisibility(isRead: Boolean) {
        if (isRead) {
            tvvisibility.text = getString(R.string.mark_as_unread)
            ivvisibility.setImageResource(R.drawable.ic_visibility_off)
        } else {
            tvvisibility.text = getString(R.string.mark_as_read)
            ivvisibility.setImageResource(R.drawable.ic_visibility)
        }
    }

    /**
     * Fetches the borrow link in the view's lifecycle scope and logs the body. OPDS or JSON
     * responses are parsed as version 1 or 2 by media type into a publication that replaces
     * this.publication. With a read-online link the sheet re-renders as ACTION_REMOTE with the
     * loan end date; otherwise handleLink runs on its acquisition link or, failing that, its
     * borrow link. Other response types open the original href through openUrl.
     */
    fun borrowOrHold(link: Link) {
        viewLifecycleOwner.lifecycleScope.launch {
            val context = activity ?: return@launch
            val client = HttpClient.createDefault(
                context,
                true
            )
            client.fetch(HttpRequest(link.href)).onFailure {
                Timber.e(it)
                showStatus(it.getUserMessage(context))
            }.onSuccess {
                val mediaType = it.response.mediaType
                val body = it.body
                Timber.d(String(body))
                if (mediaType.isOpds || mediaType.isJson) {
                    try {
                        val url = URL(link.href)
                        val parsedData = when (OpdsViewType.fromMediaType(mediaType)) {
                            OpdsViewType.V1 -> OPDS1Parser.parse(it.body, url)
                            OpdsViewType.V2 -> OPDS2Parser.parse(it.body, url)
                        }
                        // A feed without a publication counts as a malformed response and ends up
                        // in the catch below.
                        val newpublication = parsedData.publication
                            ?: throw HttpException(HttpException.Kind.MalformedResponse)
                        publication = newpublication
                        remotePublication = newpublication
                        LinkUtils.getReadOnlineLink(newpublication)?.let {
                            actionType = ACTION_REMOTE
                            showRemoteBook()

                            var success = getString(R.string.loan_download_successfully)
                            // Only the first end date found among the acquisition links is
                            // appended.
                            val availabilities =
                                newpublication.links.filterByRel("http://opds-spec.org/acquisition")
                                    .mapNotNull {
                                        it.properties.availability?.until
                                    }
                            availabilities.firstOrNull()?.let {
                                success += String.format(
                                    getString(
                                        R.string.loan_download_successfully_two
                                    ), TimeFormatter.formatDate(it)
                                )
                            }
                            // true keeps remoteLayout visible, so the fresh read-online button
                            // stays usable under the status.
                            showStatus(success, true)
                        } ?: run {
                            AppLogger.logInfo("downloadPublication====" + newpublication.jsonManifest)
                            val downloadLink = LinkUtils.getAcquisitionLink(
                                newpublication
                            ) ?: LinkUtils.getBorrowLink(newpublication)
                            // If neither link exists this throws IllegalStateException, which the
                            // catch turns into a status through HttpException.wrap.
                            checkNotNull(downloadLink) { "There should be an acquisition or borrow link" }
                            handleLink(downloadLink)
                        }
                    } catch (e: Exception) {
                        showStatus(HttpException.wrap(e).getUserMessage(context))
                    }
                } else {
                    OPDSUtilities.getInstance(context).openUrl(link.href, context)
                }
            }
        }
    }

    /**
     * The configuration may be null; the button is then shown, and its click does nothing unless a
     * running download replaced it with the status area.
     */
    private fun setupButton(
        data: Publication,
        primarybuttonConfigModel: ButtonConfigModel?, isSecondaryButton: Boolean
    ) {
        checkPublicationDownloadStatus(isSecondaryButton, primarybuttonConfigModel, data)
    }

    private fun launchSecondaryAction(data: Publication, link: Link) {
        checkPublicationSampleDownloadStatus(data, link)
    }

    /**
     * Scans every link to configure the main button. A buy link wins and ends the scan; borrow,
     * subscribe and other links overwrite one another in link order, e.g. links [borrow,
     * subscribe] end with the subscribe setup. When LinkUtils.needsAcsFulfillment is true only the
     * tips are shown and setupButton gets null.
     */
    private fun bindMainButton(
        data: Publication,
        mainButton: TextView,
        price: String, secondaryButtonDisplayed: Boolean
    ) {
        val context = context ?: return
        var primaryButtonConfig: ButtonConfigModel? = null
        var secondaryButtonConfig: ButtonConfigModel? = null
        if (LinkUtils.needsAcsFulfillment(data)) {
            showAcsTips()
        } else {
            for (link in data.links) {
                if (link.rels.contains("http://opds-spec.org/acquisition/buy")) {
                    primaryButtonConfig = ButtonConfigModel(
                        ButtonConfigModel.ButtonType.DOWNLOAD,
                        link
                    )
                    mainButton.visibility = View.VISIBLE
                    mainButton.text = price
                    break
                } else if (link.rels.contains("http://opds-spec.org/acquisition/borrow")) {
                    // A publication on hold offers cancelling the hold instead of borrowing.
                    if (LinkUtils.isOnHold(
                            data
                        )
                    ) {
                        primaryButtonConfig = ButtonConfigModel(
                            ButtonConfigModel.ButtonType.CANCELHOLD,
                            link
                        )
                        mainButton.visibility = View.VISIBLE
                        mainButton.text = requireActivity().resources.getString(R.string.cancel_hold)
                    } else {
                        primaryButtonConfig = ButtonConfigModel(
                            ButtonConfigModel.ButtonType.DOWNLOAD,
                            link
                        )
                        mainButton.visibility = View.VISIBLE
                        mainButton.text = requireActivity().resources.getString(R.string.borrow)
                        val availability: Availability? =
                            link.properties.availability
                        if (availability != null) {
                            // UNAVAILABLE relabels the button to place a hold, and RESERVED keeps
                            // its space but hides it.
                            if (availability.state == Availability.State.UNAVAILABLE) {
                                mainButton.text =
                                    requireActivity().resources.getString(R.string.placeahold)
                            } else if (availability.state == Availability.State.RESERVED) {
                                mainButton.visibility = View.INVISIBLE
                            }
                        }
                        // borrowed is set for every borrow link not on hold, including the
                        // UNAVAILABLE and RESERVED cases.
                        borrowed = true
                    }
                } else if (link.rels.contains("http://opds-spec.org/acquisition/subscribe")) {
                    primaryButtonConfig = ButtonConfigModel(
                        ButtonConfigModel.ButtonType.DOWNLOAD,
                        link
                    )
                    mainButton.visibility = View.VISIBLE
                    mainButton.text = requireActivity().resources.getString(R.string.subscribe)
                } else {
                    // Runs for every link outside buy, borrow and subscribe, e.g. a self or cover
                    // link, and looks up the same acquisition link of the publication each time.
                    val acquisitionLink: Link? = LinkUtils.getAcquisitionLink(data)
                    if (acquisitionLink != null) {
                        // An ACSM acquisition hides both buttons through showAcsTips, and any
                        // later link may still set a configuration.
                        if (acquisitionLink.mediaType.matches(MediaType.ACSM)) {
                            showAcsTips()
                        } else {
                            primaryButtonConfig = ButtonConfigModel(
                                ButtonConfigModel.ButtonType.DOWNLOAD,
                                acquisitionLink
                            )
                            mainButton.visibility = View.VISIBLE
                            mainButton.text = acquisitionLink.actionTitle(context)
                            // A sample button is added only for an Rwpm acquisition and only when
                            // showSecondaryButton left the secondary button hidden.
                            if (acquisitionLink.mediaType
                                    .isRwpm && !secondaryButtonDisplayed
                            ) {
                                val sampleLink: Link? =
                                    LinkUtils.getSampleLink(data)
                                if (sampleLink != null) {
                                    //add sample action
                                    secondaryButtonConfig = ButtonConfigModel(
                                        ButtonConfigModel.ButtonType.DOWNLOAD,
                                        sampleLink
                                    )
                                    secondaryButton.text = sampleLink.actionTitle(context)
                                }
                            }
                        }
                    }
                }
            }
        }
        // The primary button is always set up, even with a null configuration; the sample
        // configuration then goes to the secondary button.
        setupButton(data, primaryButtonConfig, false)
        if (secondaryButtonConfig != null) {
            setupButton(data, secondaryButtonConfig, true)
        }
    }

    private fun showReadOnlineButton(data: Publication, link: Link) {
        val activity = activity ?: return
        secondaryButton.text = getString(R.string.read_online)
        // The listener holds the activity and the read-online link.
        secondaryButton.setOnClickListener(OpdsLinkClickListener(activity, link))
    }

    /**
     * Priority is read-online link, then sample link, else the button is made invisible. The
     * sample branch only starts an asynchronous check that later sets text and listener, so it
     * returns true at once, just as read-online does.
     */
    private fun showSecondaryButton(data: Publication): Boolean {
        val context = context ?: return false
        secondaryButton.visibility = View.VISIBLE
        val link = LinkUtils.getReadOnlineLink(data)
        val sampleLink =
            OPDSUtilities.getInstance(context).findSampleLink(data.links)
        if (link != null) {
            showReadOnlineButton(data, link)
        } else if (sampleLink != null) {
            //add sample action
            launchSecondaryAction(data, sampleLink)
        } else {
            secondaryButton.visibility = View.INVISIBLE
        }
        return secondaryButton.visibility == View.VISIBLE
    }

    /**
     * Hides both buttons and shows the tips text; LinkMovementMethod makes links inside that text
     * clickable.
     */
    private fun showAcsTips() {
        primaryButton.visibility = View.GONE
        secondaryButton.visibility = View.GONE
        val acsBlock = requireView().findViewById<TextView>(R.id.acs_tips_btn)
        acsBlock.isVisible = true
        acsBlock.setMovementMethod(LinkMovementMethod.getInstance())
    }

    /**
     * Posted to the UI thread so coroutines and download callbacks can call it. visible drives the
     * progress bar, remoteLayoutVisible drives remoteLayout, and the status layout is always
     * shown. isAdded is checked when posting, not when the block runs.
     */
    fun setStatusLayoutVisible(visible: Boolean, remoteLayoutVisible: Boolean = false) {
        if (isAdded) {
            requireActivity().runOnUiThread {
                remoteLayout.isVisible = remoteLayoutVisible
                opdsStatusLayout.isVisible = true
                progressBar.isVisible = visible
            }
        }
    }

    /**
     * Failure callbacks only show a toast and do nothing else when detached.
     */
    fun showEditCollectionsFailed() {
        val activity = activity ?: return
        ToastHelper.showShortMessage(activity, getString(R.string.edit_collections_failed))
    }

    /**
     * Success callbacks toast and post an event carrying true for any subscribers.
     */
    fun showEditCollectionsSuccess() {
        val activity = activity ?: return
        ToastHelper.showShortMessage(activity, getString(R.string.edit_collections_successfully))
        EventBus.getDefault().post(EditCollectionsSuccessEvent(true))
    }

    fun showEditSubjectsFailed() {
        val activity = activity ?: return
        ToastHelper.showShortMessage(activity, getString(R.string.edit_subjects_failed))
    }

    fun showEditSubjectsSuccess() {
        val activity = activity ?: return
        ToastHelper.showShortMessage(activity, getString(R.string.edit_subjects_successfully))
        EventBus.getDefault().post(EditSubjectsSuccessEvent(true))
    }


    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    /**
     * Every state hides greyBar, and HIDDEN also dismisses the sheet. A drag start is immediately
     * forced back to collapsed.
     */
    override fun onStateChanged(bottomSheet: View, newState: Int) {
        when (newState) {
            BottomSheetBehavior.STATE_EXPANDED -> requireView().findViewById<View>(R.id.greyBar).visibility =
                View.INVISIBLE

            BottomSheetBehavior.STATE_HIDDEN -> {
                dismiss()
                requireView().findViewById<View>(R.id.greyBar).visibility = View.INVISIBLE
            }

            else -> requireView().findViewById<View>(R.id.greyBar).visibility = View.INVISIBLE
        }
        if (newState == BottomSheetBehavior.STATE_DRAGGING) {
            behavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * peekHeight follows the measured height of the root layout, so the collapsed sheet shows all
     * of it; it is skipped unless FragmentUtils reports the fragment ready.
     */
    override fun onLayoutChanged() {
        if (behavior != null && FragmentUtils.FragmentState.isReady(this)) {
            behavior?.peekHeight = requireView().findViewById<LinearLayout>(R.id.llroot).height
        }
    }

    /**
     * After a successful import, finds the stored copy of the argument publication by its self
     * link href, first as source and then as link. An Rwpm copy opens at once and closes the
     * sheet; any other copy gets actionButton, labelled read sample for samples or with the
     * opener's title for its media type. Nothing happens without a self link or a stored match.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBookImported(event: ImportBookFinishedEvent) {
        if (!event.success) {
            return
        }
        val activity = activity ?: return
        val publication = arguments?.getPublicationOrNull() ?: return
        val self =
            OPDSUtilities.getInstance(activity)
                .findSelfLink(publication.links) ?: return
        val source = self.href ?: return

        launch {
            val dao = CantookDatabase.getInstance(activity).publicationDao()
            var data = dao.findBySource(source).firstOrNull()
            if (data == null) {
                data =
                    dao.findByLink(source)
                        .firstOrNull()
            }
            val downloadButtonPublication = data
            val opener = PublicationOpener.getInstance(activity)
            if (downloadButtonPublication != null) {
                if (downloadButtonPublication.mediaType.isRwpm) {
                    PublicationOpener.getInstance(activity)
                        .open(activity, downloadButtonPublication)
                    // dismiss can throw IllegalStateException once the state has been saved, so it
                    // is logged instead of crashing.
                    try {
                        dismiss()
                    } catch (e: Exception) {
                        Timber.e(e)
                    }
                } else {
                    actionButton.visibility = View.VISIBLE
                    actionButton.text = if (downloadButtonPublication.sample) {
                        activity.getString(R.string.read_sample)
                    } else {
                        opener.getOpenButtonTitle(
                            downloadButtonPublication.mediaType
                        )
                    }
                    actionButton.setOnClickListener {
                        PublicationOpener.getInstance(activity)
                            .open(activity, downloadButtonPublication)
                    }
                }
            }
        }
    }

    /**
     * Pairs with the registration in setupContent; events after this would touch destroyed views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Clears the shared companion listener, so a later sheet that was not given one has none.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener = null
    }

    /**
     * Receives each posted DownloadModel on the main thread; handleDownloadProgress drops those
     * for other titles.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadProgressUpdate(downloadModel: DownloadModel) {
        handleDownloadProgress(downloadModel)
    }

    /**
     * mAllCollections must already be set by showLoading, or this throws. Stored selections are
     * mapped to indices, e.g. all [A, B, C] with C selected gives an initial selection of [2].
     */
    fun showEditCollectionsDialog() {
        // Matching is by id, not by object, because the selected and complete lists come from
        // separate queries.
        val itemList = mutableListOf<String>()
        val selectedList = mutableListOf<Int>()
        for (i in mAllCollections.indices) {
            itemList.add(mAllCollections[i].name)
            for (j in selectedCollections.indices) {
                if (selectedCollections[j].id == mAllCollections[i].id) {
                    selectedList.add(i)
                    break
                }
            }
        }
        val selectedArray = IntArray(selectedList.size)
        for (i in selectedArray.indices) {
            selectedArray[i] = selectedList[i]
        }
        val activity = requireActivity()
        MaterialDialog(activity)
            .title(R.string.edit_collections)
            .listItemsMultiChoice(
                items = itemList,
                initialSelection = selectedArray,
                selection = CollectionSelectionCallback(this)
            )
            .positiveButton(R.string.apply)
            .negativeButton(R.string.cancel) { dialog: MaterialDialog ->
                CollectionsCancelListener().onClick(
                    dialog
                )
            }
            .show()
    }

    /**
     * Same index mapping as the collections dialog, e.g. complete [A, B] with B selected gives
     * [1]. allowEmptySelection lets the user clear every subject, and SubjectSelectionCallback
     * saves the choice at once.
     */
    fun showEditSubjectsDialog() {
        val itemList = mutableListOf<String>()
        val selectedList = mutableListOf<Int>()
        for (i in mAllSubjects.indices) {
            itemList.add(mAllSubjects[i].name)
            for (j in selectedSubjects.indices) {
                if (selectedSubjects[j].id == mAllSubjects[i].id) {
                    selectedList.add(i)
                    break
                }
            }
        }
        val selectedArray = IntArray(selectedList.size)
        for (i in selectedArray.indices) {
            selectedArray[i] = selectedList[i]
        }
        val activity = requireActivity()
        MaterialDialog(activity)
            .title(R.string.edit_subjects)
            .listItemsMultiChoice(
                items = itemList,
                initialSelection = selectedArray,
                allowEmptySelection = true,
                selection = SubjectSelectionCallback()
            )
            .positiveButton(R.string.apply)
            .negativeButton(R.string.cancel) { dialog: MaterialDialog ->
                SubjectsCancelListener().onClick(
                    dialog
                )
            }
            .show()
    }

    /**
     * The ACTION_ values are dispatched in setupContent and showRemoteBook and must stay
     * distinct.
     */
    companion object {
        /**
         * Bundle keys shared by the factories and setupContent.
         */
        private val actionTypeKey = "action_type"
        private val dataKey = "data"
        private val linkKey = "link"
        val ACTION_LOCAL = 1
        val ACTION_REMOTE = 2
        val ACTION_OPDS = 3


        /**
         * The listener goes into the shared companion field, not the bundle, so the last call wins
         * for every instance, and onDismiss clears it.
         */
        fun newLocalInstance(
            data: MPublication,
            actionType: Int,
            listener: OnViewClickListener
        ): BookInfoBottomSheetDialogFragment {
            this.listener = listener
            val fragment = BookInfoBottomSheetDialogFragment()
            val bundle = Bundle()
            bundle.putSerializable(dataKey, data)
            bundle.putInt(actionTypeKey, actionType)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * A null publication is simply left out of the bundle, and setupContent then shows no
         * remote content.
         */
        fun newRemoteInstance(data: Publication?, actionType: Int): BookInfoBottomSheetDialogFragment {
            val fragment = BookInfoBottomSheetDialogFragment()
            val bundle = Bundle()
            if (data != null) {
                bundle.putPublication(data)
            }
            bundle.putInt(actionTypeKey, actionType)
            fragment.arguments = bundle
            return fragment
        }

        fun newLinkInstance(
            data: Publication?, actionType: Int,
            link: Link
        ): BookInfoBottomSheetDialogFragment {
            val fragment = BookInfoBottomSheetDialogFragment()
            val bundle = Bundle()
            if (data != null) {
                bundle.putPublication(data)
            }
            bundle.putInt(actionTypeKey, actionType)
            // Read back in setupContent; ACTION_OPDS needs it, or showRemoteBook does nothing
            // after drawing the header.
            bundle.putParcelable(linkKey, link)
            fragment.arguments = bundle
            return fragment
        }

        var listener: OnViewClickListener? = null
    }

    override fun onBehaviorSetup() {

    }

    /**
     * Shows the target button and picks its action on the main scope. CANCELHOLD gets
     * CancelHoldClickListener and stops. Otherwise stored books are looked up by the self link
     * href, falling back to the config's own link; a stored copy turns the button into an open
     * button, and without one a download already under way shows the status area instead of a
     * listener.
     */
    private fun checkPublicationDownloadStatus(
        isSecondaryButton: Boolean,
        primaryButtonConfigModel: ButtonConfigModel?,
        publication: Publication
    ) {
        launch {
            val activity = activity ?: return@launch
            val button: TextView = if (isSecondaryButton) {
                secondaryButton.visibility = View.VISIBLE
                secondaryButton
            } else {
                primaryButton.visibility = View.VISIBLE
                primaryButton
            }

            var publications: List<MPublication> = emptyList()
            primaryButtonConfigModel?.apply {
                if (mType == ButtonConfigModel.ButtonType.CANCELHOLD) {
                    button.setOnClickListener(CancelHoldClickListener(this, button))
                    return@launch
                }
                val selfHref = OPDSUtilities.getInstance(activity).findSelfLink(publication.links) ?: mLink
                publications = CantookDatabase.getInstance(activity)
                    .publicationDao()
                    .findPublicationsByHref(selfHref.href)
            }

            val isPublicationDownloaded = publications.isNotEmpty()

            // The secondary button whose stored copy is still downloadable is treated as not
            // downloaded, e.g. an offloaded sample gets the download listener again.
            if (isPublicationDownloaded && (!(isSecondaryButton && publications[0].isDownloadable))) {
                if (isSecondaryButton) {
                    // A stored copy on the secondary slot makes that button invisible even though
                    // it still gets the open listener.
                    secondaryButton.visibility = View.INVISIBLE
                }
                val localPublication = publications[0]
                val publicationOpener = PublicationOpener.getInstance(activity)
                button.text = publicationOpener.getButtonText(primaryButtonConfigModel?.mLink)
                button.setOnClickListener(PublicationOpenClickListener(localPublication))
            } else {
                if (FileDownloadUtilities.getInstance(activity).findDownloadModel(publication) != null) {
                    setStatusLayoutVisible(false)
                } else {
                    button.setOnClickListener(
                        PrimaryLinkClickListener(primaryButtonConfigModel, button)
                    )
                }
            }
        }
    }

    /**
     * Uses the self link when present, so the sample counts as downloaded whenever any stored book
     * has the publication's self href; otherwise it offers the sample action.
     */
    private fun checkPublicationSampleDownloadStatus(publication: Publication, link: Link) {
        launch {
            val activity = activity ?: return@launch
            val selfLink = OPDSUtilities.getInstance(activity).findSelfLink(publication.links)
            val availableSampleLink = selfLink ?: link
            val publicationList = CantookDatabase.getInstance(activity).publicationDao().findPublicationsByHref(availableSampleLink.href)
            val isSampleDownloaded = publicationList.isNotEmpty()
            if (isSampleDownloaded) {
                secondaryButton.text = requireActivity().getString(R.string.read_sample)
                secondaryButton.setOnClickListener(SampleOpenClickListener(
                    activity,
                    publicationList[0]
                ))
            } else {
                secondaryButton.text = link.actionTitle(activity)
                if (FileDownloadUtilities.getInstance(activity).findDownloadModel(
                        publication
                    ) != null
                ) {
                    setStatusLayoutVisible(false)
                } else {
                    secondaryButton.setOnClickListener(SampleDownloadClickListener(link))
                }
            }
        }
    }

    /**
     * Sends DELETE to the hold link while showing a progress label. Failure shows an error toast
     * with the fallback message and restores the label; success toasts and dismisses. It runs in
     * the fragment's lifecycleScope and calls requireContext, which throws when detached.
     */
    private inner class CancelHoldClickListener(
        private val model: ButtonConfigModel,
        private val textView: TextView
    ): View.OnClickListener {

        override fun onClick(view: View) {
            lifecycleScope.launch {
                textView.text = getString(R.string.cancel_hold_progress)
                val context = requireContext()
                val client = HttpClient.createClient(
                    context = context,
                    adobeDRMRequired = true,
                )
                val request = HttpRequest(
                    url = model.mLink.href,
                    method = HttpRequest.Method.DELETE
                )
                val response = client.fetch(request)
                if (response.isFailure) {
                    val throwable = response.exceptionOrNull()!!
                    Timber.e(throwable)
                    ToastHelper.showError(
                        context = context,
                        exception = throwable,
                        fallbackMessageId = R.string.cancel_hold_failed
                    )
                    textView.text = getString(R.string.cancel_hold)
                }
                if (response.isSuccess) {
                    response.getOrThrow()
                    ToastHelper.showMessage(
                        context = context,
                        message = getString(R.string.cancel_hold_success)
                    )
                    dismiss()
                }
            }

        }

    }

    /**
     * With a null model the click does nothing; otherwise the button row is hidden and the link
     * goes to handleLink.
     */
    private inner class PrimaryLinkClickListener(
        private val model: ButtonConfigModel?,
        private val textView: TextView
    ): View.OnClickListener {

        override fun onClick(view: View) {
            model?.let {
                remoteLayout.visibility = View.GONE
                handleLink(model.mLink)
            }
        }

    }

    /**
     * Reads activity at click time, so a detached fragment opens nothing.
     */
    private inner class PublicationOpenClickListener(
        private val publication: MPublication
    ): View.OnClickListener {

        override fun onClick(view: View) {
            activity?.let {
                PublicationOpener.getInstance(it).open(
                    activity = it,
                    publication = publication
                )
            }
        }

    }

    /**
     * Holds the activity captured when the listener was made rather than reading it at click time.
     */
    private class SampleOpenClickListener(
        private val activity: FragmentActivity,
        private val publication: MPublication
    ): View.OnClickListener {

        override fun onClick(view: View) {
            PublicationOpener.getInstance(activity).open(
                activity = activity,
                publication = publication
            )
        }

    }

    /**
     * Calls handleLink before hiding the row, the reverse of PrimaryLinkClickListener.
     */
    private inner class SampleDownloadClickListener(
        private val link: Link
    ): View.OnClickListener {

        override fun onClick(view: View) {
            handleLink(link)
            remoteLayout.visibility = View.GONE
        }

    }

    /**
     * Replaces selectedSubjects with the chosen items, turns them into join rows for publicationId
     * and saves them in the main scope; either outcome reports and dismisses. For example, indices
     * [0, 2] of [A, B, C] give rows for A and C.
     */
    private inner class SubjectSelectionCallback : (MaterialDialog, IntArray, List<CharSequence>) -> Unit {

        override fun invoke(dialog: MaterialDialog, indices: IntArray, text: List<CharSequence>) {
            selectedSubjects.clear()
            for (selectedIndex in indices) {
                selectedSubjects.add(mAllSubjects[selectedIndex])
            }
            val subjectsList = ArrayList<MPublicationSubject>()
            // 0..size-1 is empty when size is 0, so clearing every subject saves an empty list.
            for (i in 0..selectedSubjects.size - 1) {
                subjectsList.add(
                    MPublicationSubject(
                        publicationId = publicationId,
                        subjectId = selectedSubjects[i].id
                    )
                )
            }
            launch {
                try {
                    // requireActivity throws if the sheet was detached before this runs, and the
                    // catch then reports the failure.
                    CantookDatabase.getInstance(requireActivity()).publicationSubjectDao().saveSubjects(
                        publicationId,
                        subjectsList
                    )
                    showEditSubjectsSuccess()
                    dismiss()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    showEditSubjectsFailed()
                    dismiss()
                }
            }
        }

    }
}
