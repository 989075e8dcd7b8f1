/*
 * Opens an OPDS entry that was passed in as a link, a URL, a catalog or a publication, and shows
 * it as a detail, feed or multi-type fragment, or hands it to the catalog registry. The companion
 * helpers build intents whose extras `initViews` copies into the `link`,
 * `authenticationIdentifier` and `publication` fields. `showLoading` reads those fields, so it
 * relies on `initViews` having run first. `loadLink` asks the view model to parse a link, then
 * picks a screen by the parsed type. A successful result from the catalog registry makes this
 * activity finish with RESULT_OK as well.
 */
package com.lanredor.android.ui.opds

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenCreated
import com.lanredor.android.R
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.Catalog
import com.lanredor.android.ui.base.BaseToolbarActivity
import com.lanredor.android.ui.catalogs.CatalogRegistryActivity
import com.lanredor.android.utils.AppLogger
import com.lanredor.android.utils.ToastHelper
import com.lanredor.android.utils.opds.extensions.LinkUtils
import com.lanredor.android.utils.opds.extensions.isCatalogsType
import com.lanredor.android.utils.opds.extensions.isMultiType
import com.lanredor.android.utils.opds.extensions.isPublicationDetailType
import com.lanredor.android.utils.opds.extensions.isPublicationsType
import com.lanredor.android.widgets.STATE_SUCCESS
import mvp.lib.core.base.view.OpdsView
import mvp.lib.core.base.presenter.OpdsBookDetailPresenter
import kotlinx.coroutines.launch
import org.readium.r2.shared.extensions.getPublicationOrNull
import org.readium.r2.shared.extensions.putPublication
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.opds.authenticate
import java.net.URL

class OPDSActivity : BaseToolbarActivity<OpdsBookDetailPresenter>(), OpdsView {
    /**
     * These three fields are filled from the intent in `initViews`, and are then read by
     * `showLoading` and `loadLink`.
     */
    var link: Link? = null
    var authenticationIdentifier: String? = null
    var publication: Publication? = null


    private val viewModel by viewModels<OpdsViewModel>()

    /**
     * Registered as a property initializer so it exists before the activity starts, which the
     * Activity Result API requires. Only RESULT_OK from the launched screen closes this activity.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                done()
            }
        }

    companion object {
        private const val LINK_EXTRA_KEY = "link"
        private const val AUTH_IDENTIFIER_EXTRA_KEY = "authenticationIdentifier"


        fun intentForUrl(context: Context, url: String): Intent {
            return createIntent(context, Link(url), null, null)
        }

        /**
         * The link and authentication extras are always put, even when null, but the publication
         * extra is only added when one is given.
         */
        private fun createIntent(
            context: Context, link: Link?,
            authenticationIdentifier: String?,
            publication: Publication?
        ): Intent {
            val intent = Intent(context, OPDSActivity::class.java)
            intent.putExtra(LINK_EXTRA_KEY, link)
            intent.putExtra(AUTH_IDENTIFIER_EXTRA_KEY, authenticationIdentifier)
            publication?.let { intent.putPublication(it) }
            return intent
        }

        private fun launchActivity(
            context: Context,
            link: Link? = null,
            authenticationIdentifier: String? = null,
            publication: Publication? = null
        ) {
            val intent = createIntent(context, link, authenticationIdentifier, publication)
            context.startActivity(intent)
        }

        /**
         * This is a suspend function because it queries the authentication DAO first. With no
         * stored record for `catalog.id`, the URL opens with a null identifier.
         */
        suspend fun startActivity(context: Context, catalog: Catalog) {
            val dao = CantookDatabase.getInstance(context).authenticationDao()
            val authenticationIdentifier = dao.findByCatalogId(catalog.id)?.identifier
            startWithUrl(context, catalog.href, authenticationIdentifier)
        }

        fun startWithUrl(context: Context, url: String, authenticationIdentifier: String? = null) {
            launchActivity(context, link = Link(url), authenticationIdentifier = authenticationIdentifier)
        }

        fun startWithLink(context: Context, link: Link) {
            // The identifier is the href of the link's `authenticate` property, and it is null
            // when the link has none.
            val authenticationIdentifier = link.properties.authenticate?.href
            launchActivity(context, link, authenticationIdentifier)
        }

        /**
         * Only the publication is passed, so `link` is null and `showLoading` takes the
         * publication branch.
         */
        fun startWithPublication(context: Context, publication: Publication) {
            launchActivity(context, publication = publication)
        }
    }

    override fun getContentLayoutId(): Int = R.layout.activity_opds


    override fun initViews() {
        link = intent.getParcelableExtra(LINK_EXTRA_KEY)
        authenticationIdentifier = intent.getStringExtra(AUTH_IDENTIFIER_EXTRA_KEY)

        AppLogger.log("current OPDS url =====" + link?.href)


        publication = intent.getPublicationOrNull(this)
        presenter = OpdsBookDetailPresenter()
    }

    override fun showLoading() {
        // The base loading state is marked as success at once, and real progress is shown by the
        // progress bar in `loadLink`.
        setLoadingState(STATE_SUCCESS)
        setTitle("")

        // Local copies of the mutable properties let the null checks below smart-cast them.
        val publication = publication
        val link = link

        // A publication takes precedence over a link, and if both are null nothing is loaded.
        if (publication != null) {
            val publicationLink = LinkUtils.getPublicationLink(publication)
            // This stays null when the publication link, its properties or their `authenticate`
            // entry is missing.
            val authentication = publicationLink?.properties?.let { it.authenticate }

            // A publication whose link requires authentication is reloaded through that link
            if (publicationLink == null || authentication == null) {
                showPublicationFragment(publication)
            } else {
                loadLink(publicationLink)
            }
        } else if (link != null) {
            loadLink(link)
        }
    }

    private fun done() {
        // Passes success back to whichever screen launched this one.
        setResult(RESULT_OK)
        finish()
    }

    private fun loadLink(link: Link) {
        // The spinner is hidden again on both the success path and the failure path.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                // `getOrThrow` turns a failed parse into an exception so that it reaches the catch
                // block.
                val data = viewModel.parseLink(link, authenticationIdentifier)
                    .getOrThrow()
                // `whenCreated` suspends until the lifecycle is at least CREATED before touching
                // views and fragments.
                whenCreated {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    val publication = data.publication
                    // The first matching type wins. A detail result without a publication falls
                    // through to the later checks, and if nothing matches, only the spinner is
                    // hidden.
                    if (data.isCatalogsType()) {
                        AppLogger.log("isCatalogsType======")
                        // Building `URL(link.href)` throws for a malformed href, and that
                        // exception is handled by the catch block below.
                        resultLauncher.launch(
                            CatalogRegistryActivity.createIntent(
                                mContext,
                                URL(link.href)
                            )
                        )
                    } else if (data.isPublicationDetailType() && publication != null) {
                        AppLogger.log("isPublicationDetailType======")
                        showPublicationFragment(publication)
                    } else if (data.isPublicationsType()) {
                        AppLogger.log("isPublicationsType======")
                        // The title becomes null when the parsed data has no feed.
                        title = data.feed?.title
                        // `replace` swaps out any fragment already in the container.
                        supportFragmentManager.beginTransaction()
                            .replace(
                                R.id.container,
                                FeedFragment.newInstance(link.href, false)
                            )
                            .commit()
                    } else if (data.isMultiType()) {
                        AppLogger.log("isMultiType======")
                        title = data.feed?.title
                        supportFragmentManager.beginTransaction()
                            .replace(
                                R.id.container,
                                OPDSMultiTypeFragment.newInstance(link.href)
                            )
                            .commit()
                    }
                }
            } catch (e: Exception) {
                // Any failure in parsing or in routing hides the spinner and shows an error with a
                // fallback message.
                whenCreated {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    ToastHelper.showError(mContext, e, R.string.datas_parse_failed)
                }
            }
        }
    }

    /**
     * This is used both for a publication passed in directly and for one produced by parsing a
     * detail link.
     */
    private fun showPublicationFragment(publication: Publication) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, OPDSBookDetailFragment.newInstanceWithPublication(publication))
            .commit()
    }
}
