/*
 * Shows the user's catalogs in a grid and lets them add, edit, delete, open and sign in to them.
 * When the view is created it observes the presenter's catalog flow. It copies each emission into
 * `catalogs`, resolves every catalog's authentication document, then hands the list to the
 * adapter. `setupContent` reads the branding sources to decide what the floating button does: open
 * the add dialog, open the feed link, or show a sheet offering both. Row and dialog actions go
 * through `CatalogActions`, which calls the presenter inside lifecycle coroutines and shows the
 * progress bar around each call.
 */
package com.lanredor.android.ui.catalogs

import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.asLiveData
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.lanredor.android.R
import com.lanredor.android.bean.config.BrandingConfig
import com.lanredor.android.bean.config.Source
import com.lanredor.android.data.database.bean.Catalog
import com.lanredor.android.presenter.CatalogContract.CatalogView
import com.lanredor.android.presenter.impl.CatalogPresenterImpl
import com.lanredor.android.ui.adapters.ListAdapter
import com.lanredor.android.ui.base.BaseFragment
import com.lanredor.android.ui.opds.OPDSActivity
import com.lanredor.android.ui.opds.auth.AuthenticationDocument
import com.lanredor.android.ui.setting.UserProfileActivity
import com.lanredor.android.utils.ScreenMetrics
import com.lanredor.android.utils.ToastHelper
import com.lanredor.android.widgets.MyFab
import com.lanredor.android.widgets.STATE_SUCCESS
import com.google.android.material.card.MaterialCardView
import com.gordonwong.materialsheetfab.DimOverlayFrameLayout
import com.gordonwong.materialsheetfab.MaterialSheetFab
import io.codetail.widget.RevealLinearLayout
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Link
import java.util.Date

class CatalogsFragment : BaseFragment<CatalogPresenterImpl>(), CatalogView {

    /**
     * Assigned only in the sheet branch of `setupContent`, through `initFabSheet`; otherwise it
     * stays null, which is why the sheet listeners use `?.`.
     */
    private var sheetFab: MaterialSheetFab<MyFab>? = null
    /**
     * The same listener drives the row delegate and the add/edit dialog, so both paths share one
     * set of progress-bar and toast handling.
     */
    private val itemListener = CatalogActions()
    private val adapter = ListAdapter<Catalog, CatalogItemDelegate.CatalogItemViewHolder>(CatalogItemDelegate(itemListener))
    /**
     * Local copy of the latest flow emission; `onCatalogDelete` also edits it directly before the
     * next emission arrives.
     */
    var catalogs: MutableList<Catalog> = ArrayList()
    /**
     * Taken from the first `Source.Link` in the branding config; while it is null, the libraries
     * entry is hidden and `openLibraries` does nothing.
     */
    var feedLink: Link? = null

    override fun initViews() {
        // `onCreateView` calls `presenter.getCatalogs` right after `super.onCreateView`, so the
        // presenter must be assigned by then.
        presenter = CatalogPresenterImpl()
    }

    override fun getLayoutId(): Int = R.layout.fragment_catalogs

    override fun setupContent() {
        // Any exception here is only printed, and the remaining setup steps are skipped.
        try {
            requireView().findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.catalogs)

            val isTablet = ScreenMetrics.getInstance(requireActivity()).isTablet()
            // A phone in portrait gets 1 column, a phone in landscape gets 2, and a tablet gets 2
            // in either orientation.
            val shouldUseTwoColumns = isTablet || ScreenMetrics.getInstance(requireActivity()).isLandscape()
            val columns = if (shouldUseTwoColumns) 2 else 1
            with(requireView().findViewById<RecyclerView>(R.id.recyclerView)){
                layoutManager = GridLayoutManager(requireActivity(), columns)
                itemAnimator = DefaultItemAnimator()
                adapter = this@CatalogsFragment.adapter
            }
            val config = BrandingConfig.get(requireContext())
            val sources = config.features.catalogs.sources
            // With no sources configured there is nothing to add or open, so the overlay, the
            // sheet and the button are all hidden.
            if (sources.isEmpty()){
                requireView().findViewById<DimOverlayFrameLayout>(R.id.overlay).visibility = View.GONE

                requireView().findViewById<RevealLinearLayout>(R.id.rllayout).visibility = View.GONE
                requireView().findViewById<MyFab>(R.id.my_fab).visibility = View.GONE
            } else {
                // Only the first link source counts; any later ones are ignored.
                val linkProvider = sources.filterIsInstance<Source.Link>().firstOrNull()
                feedLink = linkProvider?.link

                requireView().findViewById<TextView>(R.id.tv_libraries).visibility = if (feedLink != null) View.VISIBLE else View.GONE
                // The user-entered-URL source is recognised only as a `Source.Key` whose value is
                // exactly "user".
                val userProvider = sources.filterIsInstance<Source.Key>().firstOrNull { it.value == "user" }
                // With a user source but no link, the button opens the add dialog directly without
                // a sheet. The next branch is the mirror case, where the button opens the
                // libraries feed. Both-present and neither-matching fall through to the sheet.
                if (userProvider != null && feedLink == null){
                    requireView().findViewById<DimOverlayFrameLayout>(R.id.overlay).visibility = View.GONE

                    requireView().findViewById<RevealLinearLayout>(R.id.rllayout).visibility = View.GONE
                    requireView().findViewById<MyFab>(R.id.my_fab).setOnClickListener { showCatalogDialog(isAdd = true, catalog = null) }
                } else if (userProvider == null && feedLink != null){
                    requireView().findViewById<DimOverlayFrameLayout>(R.id.overlay).visibility = View.GONE

                    requireView().findViewById<RevealLinearLayout>(R.id.rllayout).visibility = View.GONE
                    requireView().findViewById<MyFab>(R.id.my_fab).setOnClickListener {
                        openLibraries()
                    }
                } else {
                    // In the sheet case, "add a URL" appears only when a user source exists. For
                    // example, sources holding only some other key leave both sheet entries
                    // hidden.
                    requireView().findViewById<TextView>(R.id.tv_add_a_url).visibility = if (userProvider != null) View.VISIBLE else View.GONE
                    initFabSheet()
                }
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rerunning setup updates the column count for the new orientation; in the sheet case it
        // also builds a fresh `MaterialSheetFab`.
        setupContent()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The observer is bound to the view lifecycle, so a destroyed view stops receiving
        // emissions.
        presenter.getCatalogs(requireContext()).asLiveData().observe(viewLifecycleOwner) {
            // Emissions arriving while the fragment is detached are dropped before any state
            // changes.
            val activity = activity ?: return@observe
            setLoadingState(STATE_SUCCESS)
            catalogs.clear()
            catalogs.addAll(it)
            // Each catalog's authentication document is resolved one after another, and the list
            // is refreshed only after the whole loop finishes. This coroutine runs on the fragment
            // lifecycle, not the view lifecycle.
            lifecycle.coroutineScope.launch {
                it.forEach { catalog ->
                    catalog.authenticationDocument(activity)
                }
                refreshList()
            }
        }
        return view
    }

    override fun showLoading() {
    }

    private fun initFabSheet() {
        val sheetColor = resources.getColor(R.color.sheetBgColor)
        val fabColor = resources.getColor(R.color.colorPrimary)
        // Binds the button, the card sheet and the dim overlay, using the sheet background and
        // primary colours.
        sheetFab = MaterialSheetFab(
                requireView().findViewById<MyFab>(R.id.my_fab),
                requireView().findViewById<MaterialCardView>(R.id.fab_sheet),
                requireView().findViewById<DimOverlayFrameLayout>(R.id.overlay),
                sheetColor,
                fabColor)

        sheetFab!!.setEventListener(FabSheetListener())
        // The calibre, Dropbox and Google Drive entries only close the sheet.
        requireView().findViewById<TextView>(R.id.tv_calibre).setOnClickListener { sheetFab?.hideSheet() }
        requireView().findViewById<TextView>(R.id.tv_dropbox).setOnClickListener { sheetFab?.hideSheet() }
        requireView().findViewById<TextView>(R.id.tv_google_drive).setOnClickListener { sheetFab?.hideSheet() }
        requireView().findViewById<TextView>(R.id.tv_add_a_url).setOnClickListener {
            sheetFab?.hideSheet()
            showCatalogDialog(true, null)
        }
        requireView().findViewById<TextView>(R.id.tv_libraries).setOnClickListener {
            sheetFab?.hideSheet()
            openLibraries()
        }
    }

    fun openLibraries(){
        feedLink?.let { OPDSActivity.startWithLink(requireActivity(), it) }
    }

    /**
     * Shows a dialog with title and URL fields, to add a new catalog
     * or to edit an existing one.
     *
     * @param isAdd   set true to add a new catalog, false to edit `catalog`.
     * @param catalog the catalog to edit; not used when adding.
     */
    fun showCatalogDialog(isAdd: Boolean, catalog: Catalog?) {
        val dialog = MaterialDialog(requireActivity())
        dialog.customView(R.layout.add_catalog)
        dialog.positiveButton(R.string.ok)
        dialog.negativeButton(R.string.cancel, null) { it.dismiss() }
        // The dialog is shown before its custom view is read and before the positive button's
        // listener is replaced. As a result, a failed check leaves it open, and it closes only
        // through `dialog.dismiss()`.
        dialog.show()

        val v = dialog.getCustomView()
        val title = v.findViewById<EditText>(R.id.edt_title)
        val url = v.findViewById<EditText>(R.id.edt_url)
        if (!isAdd) {
            // When editing with no catalog, the dialog stays up with empty fields and the default
            // positive button.
            if (catalog == null) {
                return
            }
            title.setText(catalog.name)
            url.setText(catalog.href)
            dialog.getActionButton(WhichButton.POSITIVE).setOnClickListener {
                val newTitle = title.text.toString().trim()
                val newUrl = url.text.toString().trim()
                // Checks run in a fixed order: empty title, then empty URL, then
                // `URLUtil.isValidUrl` on the trimmed text. The first failure shows a toast and
                // returns.
                if (TextUtils.isEmpty(newTitle)) {
                    ToastHelper.showShortMessage(requireActivity(), requireActivity().resources.getString(R.string.name_cannot_be_empty))
                    return@setOnClickListener
                }
                if (TextUtils.isEmpty(newUrl)) {
                    ToastHelper.showShortMessage(requireActivity(), requireActivity().resources.getString(R.string.url_cannot_be_empty))
                    return@setOnClickListener
                }

                if (!URLUtil.isValidUrl(newUrl)) {
                    ToastHelper.showShortMessage(requireActivity(), requireActivity().resources.getString(R.string.url_valid_failed))
                    return@setOnClickListener
                }

                // The passed catalog is changed in place, with the name, normalised URL and
                // current time, before it is handed to `onCatalogUpdate`.
                catalog.name = newTitle
                catalog.href = normalizeUrl(newUrl)
                catalog.updated = Date()
                itemListener.onCatalogUpdate(catalog)
                dialog.dismiss()
            }
        } else {
            dialog.getActionButton(WhichButton.POSITIVE).setOnClickListener {
                val newTitle = title.text.toString().trim()
                val newUrl = url.text.toString().trim()
                if (TextUtils.isEmpty(newTitle)) {
                    ToastHelper.showShortMessage(requireActivity(), requireActivity().resources.getString(R.string.name_cannot_be_empty))
                    return@setOnClickListener
                }
                if (TextUtils.isEmpty(newUrl)) {
                    ToastHelper.showShortMessage(requireActivity(), requireActivity().resources.getString(R.string.url_cannot_be_empty))
                    return@setOnClickListener
                }

                if (!URLUtil.isValidUrl(newUrl)) {
                    ToastHelper.showShortMessage(requireActivity(), requireActivity().resources.getString(R.string.url_valid_failed))
                    return@setOnClickListener
                }
                // The new catalog carries 0 as its first argument and the normalised URL; every
                // other field is null or empty.
                val newCatalog = Catalog(0, null, null, newTitle, normalizeUrl(newUrl),"", null, null, null, null)
                itemListener.onCatalogAdd(newCatalog)
                dialog.dismiss()
            }
        }
    }

    fun normalizeUrl(originalUrl: String): String {
        var normalizedUrl = originalUrl
        if (!normalizedUrl.startsWith("http://") && !normalizedUrl.startsWith("https://") && !normalizedUrl.startsWith("opds://")) {
            // No supported scheme, fall back to plain HTTP
            normalizedUrl = "http://$originalUrl"
        }

        return normalizedUrl
    }

    fun refreshList() {
        // The adapter receives the fragment's own mutable list, not a copy made here.
        adapter.setItems(catalogs)
    }

    /**
     * Turns row and dialog events into presenter calls run in the fragment lifecycle's coroutine
     * scope.
     */
    private inner class CatalogActions : CatalogItemView.ItemActionListener {

        override fun onCatalogUpdate(catalog: Catalog) {
            // The progress bar is shown before the coroutine starts. The finally block hides it on
            // both success and failure; a fragment gone meanwhile shows neither.
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            lifecycle.coroutineScope.launch {
                try {
                    presenter.updateCatalog(requireActivity(), catalog)
                    ToastHelper.showShortMessage(requireActivity(), getString(R.string.update_successfully))
                } catch (e: Exception) {
                    e.printStackTrace()
                    activity?.let { ToastHelper.showShortMessage(it, it.getString(R.string.update_failed)) }
                } finally {
                    view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                }
            }
        }

        override fun onAuthenticate(catalog: Catalog, document: AuthenticationDocument) {
            // Opens the profile screen for the row's authentication document, using the document's
            // title.
            UserProfileActivity.start(requireActivity(), document, document.title)
        }

        override fun onOpenCatalog(catalog: Catalog) {
            lifecycle.coroutineScope.launch {
                // This progress bar is shown inside the coroutine, and hidden at the end of either
                // the success path or the caught-failure path.
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                try {
                    presenter.saveCatalog(requireActivity(), catalog)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The error message is always formatted with 500, whatever the exception was.
                    ToastHelper.showMessage(requireContext(), String.format(requireContext().resources.getString(R.string.url_open_error), 500))
                    // The rows show the account that a refused open may have recorded.
                    refreshList()
                }
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }

        override fun onCatalogAdd(catalog: Catalog) {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            lifecycle.coroutineScope.launch {
                try {
                    // As in `onCatalogUpdate`, the `finally` block hides the progress bar whether
                    // the insert succeeds or fails.
                    presenter.insertCatalog(requireActivity(), catalog)
                    ToastHelper.showShortMessage(requireActivity(), getString(R.string.add_successfully))
                } catch (e: Exception) {
                    e.printStackTrace()
                    activity?.let { ToastHelper.showShortMessage(it, it.getString(R.string.add_failed)) }
                } finally {
                    view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                }
            }
        }

        override fun onStartFeedBookOPDSPage(catalog: Catalog) {
            // Starting the screen waits until the view lifecycle is at least STARTED.
            viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                OPDSActivity.startActivity(requireActivity(), catalog)
            }
        }

        override fun onCatalogDelete(catalog: Catalog) {
            lifecycle.coroutineScope.launch {
                try {
                    presenter.deleteCatalog(requireActivity(), catalog)
                    ToastHelper.showShortMessage(requireActivity(), getString(R.string.delete_successfully))
                    // After a successful delete, the row is removed locally and redrawn straight
                    // away rather than waiting for the flow. `remove` matches by `equals`.
                    catalogs.remove(catalog)
                    refreshList()
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastHelper.showShortMessage(requireActivity(), getString(R.string.delete_failed))
                }
            }
        }

        override fun onCatalogEdit(catalog: Catalog) {
            showCatalogDialog(false, catalog)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Takes no arguments; all setup happens in the lifecycle methods.
         */
        fun newInstance(): CatalogsFragment {
            return CatalogsFragment()
        }
    }
}
