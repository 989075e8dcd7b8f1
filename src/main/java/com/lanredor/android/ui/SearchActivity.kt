/*
 * Runs a search screen whose behaviour is chosen by an action type passed in the launching intent.
 * `setupContent` reads the extras first, so it must run before any query reaches `startSearch`.
 * For the link action, a query is expanded into an OPDS search URL and parsed through the view
 * model. A fragment matching the kind of feed returned then replaces the container. For the
 * fragment action, the raw query goes straight to `SearchResultFragment`, and every screen change
 * replaces whatever `R.id.container` currently holds.
 */
package com.lanredor.android.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import androidx.activity.viewModels
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import com.lanredor.android.R
import com.lanredor.android.ui.base.BaseSearchActivity
import com.lanredor.android.ui.opds.FeedFragment
import com.lanredor.android.ui.opds.OPDSBookDetailFragment
import com.lanredor.android.ui.opds.OPDSMultiTypeFragment
import com.lanredor.android.ui.opds.OpdsViewModel
import com.lanredor.android.ui.search.SearchResultFragment
import com.lanredor.android.utils.AppLogger
import com.lanredor.android.utils.ToastHelper
import com.lanredor.android.utils.opds.extensions.isMultiType
import com.lanredor.android.utils.opds.extensions.isPublicationDetailType
import com.lanredor.android.utils.opds.extensions.isPublicationsType
import com.lanredor.android.widgets.SearchFragmentHost
import com.lanredor.android.widgets.STATE_SUCCESS
import mvp.lib.core.base.view.OpdsView
import mvp.lib.core.base.presenter.OpdsBookDetailPresenter
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Link

class SearchActivity : BaseSearchActivity<OpdsBookDetailPresenter>(), OpdsView {
    lateinit var searchView: SearchView
    override fun initViews() {
        presenter = OpdsBookDetailPresenter()
    }
    override fun showLoading() {
        setLoadingState(STATE_SUCCESS)
    }
    private val viewModel: com.lanredor.android.ui.opds.OpdsViewModel by viewModels()
    var searchLink: Link? = null
    var baseUrl: String? = ""
    var resultUrl:String?= ""
    /**
     * Stays -1 unless the intent carries an action type; any value other than `ACTION_LINK` or
     * `ACTION_FRAGMENT` makes `startSearch` do nothing.
     */
    var actionType: Int = -1
    override fun setupContent() {
        actionType = intent.getIntExtra(EXTRA_ACTION_TYPE, -1)
        // The link and base URL are read only for the link action, so with the fragment action
        // `searchLink` stays null and `baseUrl` stays an empty string.
        if (actionType == ACTION_LINK) {
            searchLink = intent.getParcelableExtra<Link>(EXTRA_SEARCH_LINK)
            baseUrl = intent.getStringExtra(EXTRA_BASE_URL)
        }
        super.setupContent()
    }
    override fun onSearch(searchString: String) {
        startSearch(searchString)
    }
    /**
     * Replaces any result fragment currently shown with the search fragment from the factory.
     */
    override fun onSearchClick() {
        val fragment =
            SearchFragmentHost.SearchFragmentFactory.newInstance(this@SearchActivity)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment)
        transaction.commit()
    }
    fun startSearch(queryString: String) {

        // Blank queries, including whitespace-only ones, are ignored before any network or
        // fragment work.
        if (queryString.isBlank()){
            return
        }
        if (actionType == ACTION_LINK){
            // Both values are needed to build the URL below; if either is missing the query is
            // silently dropped.
            if (searchLink == null || baseUrl == null){
                return
            }
            // The query fills the template's `query` variable, and the expanded href is then
            // resolved against `baseUrl` to give the absolute feed URL.
            resultUrl = searchLink!!.expandTemplate(mapOf("query" to queryString)).toUrl(baseUrl!!)
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            // The coroutine is tied to the activity lifecycle, and `whenStarted` suspends the UI
            // part until the activity is at least started, so the fragment transaction is not
            // committed while the activity is stopped.
            lifecycleScope.launch {
                try {
                    // `getOrThrow` turns a failed parse result into an exception, so success and
                    // failure both end in the `try`/`catch` below.
                    val data = viewModel.parseFeed(resultUrl!!, null)
                        .getOrThrow()
                    whenStarted {
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        val transaction = supportFragmentManager.beginTransaction()
                        // Pick the result screen matching the kind of feed returned
                        if (data.isPublicationDetailType() ) {

                            AppLogger.log("isPublicationDetailType======")
                            transaction.replace(
                                R.id.container,
                                OPDSBookDetailFragment.newInstanceWithLink(
                                    link = Link(href = resultUrl!!)
                                )
                            )
                        }else if (data.isPublicationsType()) {
                            AppLogger.log("isPublicationsType======")
                            transaction.replace(
                                R.id.container,
                                FeedFragment.newInstance(
                                    resultUrl!!, isSearchPage = true
                                )
                            )
                        } else if (data.isMultiType()) {

                            AppLogger.log("isMultiType======")
                            transaction.replace(
                                R.id.container,
                                OPDSMultiTypeFragment.newInstance(
                                    resultUrl!!
                                )
                            )
                        }
                        // If the feed matches none of the three kinds, this commits an empty
                        // transaction. The progress bar is hidden, but the previous content stays.
                        transaction.commit()

                    }

                }catch (t: Exception) {
                    // The error path also waits for the started state, then hides the spinner and
                    // shows a parse-failure toast.
                    whenStarted {
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        ToastHelper.showError(mContext, t, R.string.datas_parse_failed)
                    }
                }

            }
        }else if (actionType == ACTION_FRAGMENT) {
            // No network request happens here; the fragment receives only the query text.
            val fragment =
                SearchResultFragment.newInstance(queryString)
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.container, fragment)
            transaction.commit()
        }
    }
    companion object {
        val EXTRA_ACTION_TYPE = "action_type"
        val EXTRA_SEARCH_LINK = "search_link"
        val EXTRA_BASE_URL = "base_url"

        // Values for EXTRA_ACTION_TYPE
        val ACTION_FRAGMENT= 1
        val ACTION_LINK = 2
        /**
         * All three extras are always written, even when the link and base URL are null;
         * `setupContent` reads the last two only when `actionType` equals `ACTION_LINK`.
         */
        fun start(context: Context, searchLink: Link?, baseUrl: String? , actionType: Int) {
            val intent = Intent(context, SearchActivity::class.java)
            intent.putExtra(EXTRA_SEARCH_LINK,searchLink)
            intent.putExtra(EXTRA_BASE_URL,baseUrl)
            intent.putExtra(EXTRA_ACTION_TYPE,actionType)
            context.startActivity(intent)
        }
    }
    /**
     * The layout is expected to provide the `container` and `progressBar` ids that `startSearch`
     * looks up.
     */
    override fun getContentLayoutId(): Int = R.layout.activity_search
}
