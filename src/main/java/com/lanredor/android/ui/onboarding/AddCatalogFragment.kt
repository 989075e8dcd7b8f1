/*
 * Runs the onboarding step that adds a library from config.source. The primary action parses that
 * feed once through OpdsViewModel and caches the result in parseData. It then opens
 * CatalogRegistryActivity for a catalog-type feed, or OPDSActivity for any other feed. The
 * onboarding advances whenever that activity returns. The secondary action skips straight to the
 * next step. config must be assigned through create before the view is built, since the cover
 * image and both actions read it.
 */
package com.lanredor.android.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.lanredor.android.R
import com.lanredor.android.bean.config.Onboarding
import com.lanredor.android.ui.catalogs.CatalogRegistryActivity
import com.lanredor.android.ui.opds.OPDSActivity
import com.lanredor.android.ui.opds.OpdsViewModel
import com.lanredor.android.utils.ToastHelper
import com.lanredor.android.utils.extensions.delegates.state
import com.lanredor.android.utils.opds.extensions.isCatalogsType
import kotlinx.coroutines.launch
import org.jetbrains.anko.dimen
import org.readium.r2.shared.opds.ParseData
import java.net.URL

class AddCatalogFragment :
    BaseOnboardingFragment(
        titleRes = R.string.add_a_library,
        bodyRes = R.string.add_a_library_body
    ) {

    /**
     * A plain field rather than a state delegate, so a recreated fragment starts at null and
     * parses again; once set, later taps skip parsing.
     */
    private var parseData: ParseData? = null
    /**
     * Assigned only in create; config.source is both the string handed to parseFeed and the
     * address both launch paths open.
     */
    private var config: Onboarding.AddCatalog by state()

    private val viewModel: OpdsViewModel by viewModels()

    /**
     * Registered at construction, as the Activity Result API requires before the fragment starts;
     * any result, including a cancel, moves onboarding forward.
     */
    private val catalogLauncher = registerForActivityResult(StartActivityForResult()) {
        navigationListener.onNext()
    }

    private fun launchCatalogActivity() {
        val parseData = parseData
        // A null parse result falls to the OPDS branch too; URL(config.source) throws
        // MalformedURLException if the string is not a valid URL.
        if (parseData != null && parseData.isCatalogsType()) {
            catalogLauncher.launch(
                CatalogRegistryActivity.createIntent(
                    requireActivity(),
                    URL(config.source)
                )
            )
        } else {
            catalogLauncher.launch(OPDSActivity.intentForUrl(requireActivity(), config.source))
        }
    }

    override fun addCoverImage(inflater: LayoutInflater, container: ViewGroup) {
        val context = requireContext()
        // The image is optional: when imageId returns null, nothing is added and the container
        // stays empty.
        config.imageId(context)?.let { id ->
            val imageView = ImageView(context).apply {
                // A generated id cannot clash with any id from an inflated layout.
                this.id = View.generateViewId()
                setImageResource(id)
                scaleType = ImageView.ScaleType.FIT_CENTER
                val space =
                    context.dimen(
                        R.dimen.activity_horizontal_margin
                    )
                setPadding(space, space, space, space)
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }
            container.addView(imageView)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setPrimaryAction(R.string.add) {
            val storedParseData = parseData
            if (storedParseData != null) {
                launchCatalogActivity()
            } else {
                // Disabled while parsing so repeated taps cannot start overlapping parses; both
                // outcomes below enable it again.
                binding.btnPrimary.isEnabled = false
                // The view lifecycle scope cancels the parse if the view is destroyed, so the
                // callbacks never touch a dead binding.
                viewLifecycleOwner.lifecycleScope.launch {
                    viewModel.parseFeed(config.source, null).apply {
                        onSuccess {
                            // Cached before launching, so a later tap goes straight to
                            // launchCatalogActivity without another network parse.
                            parseData = it
                            launchCatalogActivity()
                            binding.btnPrimary.isEnabled = true
                        }
                        // Nothing is cached on failure, so the next tap of the primary button
                        // retries the parse.
                        onFailure {
                            ToastHelper.showShortMessage(
                                requireActivity(),
                                getString(R.string.datas_parse_failed)
                            )
                            binding.btnPrimary.isEnabled = true
                        }
                    }
                }
            }
        }
        // Skipping moves on without parsing or adding anything.
        setSecondaryAction(R.string.skip) {
            navigationListener.onNext()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        /**
         * The only place config is set; creating the fragment any other way leaves it unassigned.
         */
        fun create(config: Onboarding.AddCatalog) =
            AddCatalogFragment().apply {
                this.config = config
            }
    }
}
