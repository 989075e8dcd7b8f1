/*
 * Shows the user's profile for a catalog, built from an authentication document passed in the
 * launching intent. The view model loads the data and reports it as a LiveData state. The observer
 * swaps a progress bar for the content, fills in the name, email, holds and loans, and shows a
 * toast on failure. It closes the screen when the catalog is removed and hides the disconnect
 * action after logout. The two buttons only forward to the view model, and companion start builds
 * the intent both extras come from.
 */
package com.lanredor.android.ui.catalogs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.lanredor.android.R
import com.lanredor.android.bean.ProfileBean
import com.lanredor.android.databinding.CatalogProfileActivityBinding
import com.lanredor.android.ui.opds.auth.AuthenticationDocument
import com.lanredor.android.utils.ToastHelper

class CatalogProfileActivity : AppCompatActivity() {

    /**
     * The factory block runs on first access to viewModel. It throws when the extra is missing or
     * not an AuthenticationDocument, so the activity must be launched through start.
     */
    private val viewModel: CatalogProfileViewModel by viewModels {
        val authenticationDocument = requireNotNull(
            intent.getParcelableExtra<Parcelable>(
                EXTRA_AUTHENTICATION_DOCUMENT
            ) as? AuthenticationDocument,
            lazyMessage = { "[$EXTRA_AUTHENTICATION_DOCUMENT] is required" }
        )
        CatalogProfileViewModel.createViewModelFactory(this, authenticationDocument)
    }

    private lateinit var binding: CatalogProfileActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CatalogProfileActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = intent.getStringExtra(EXTRA_TITLE)
        }

        // Disconnect and remove only forward to the view model; what they lead to comes back
        // through the state observer.
        findViewById<TextView>(R.id.tv_disconnect).setOnClickListener {
            viewModel.onClickDisconnect(context = this)
        }
        findViewById<TextView>(R.id.tv_remove).setOnClickListener {
            viewModel.onClickRemove(context = this)
        }

        viewModel.getState().observe(this) { state ->
            binding.progressBar.isVisible = state is CatalogProfileViewModel.ProfileState.Loading
            // isInvisible keeps the content's layout space while loading, so the screen does not
            // jump when the data arrives.
            binding.llContent.isInvisible = state is CatalogProfileViewModel.ProfileState.Loading
            when (state) {
                CatalogProfileViewModel.ProfileState.Loading -> Unit
                is CatalogProfileViewModel.ProfileState.Browsing -> {
                    // A null result leaves every field as it was, with no error shown.
                    val profileBean: ProfileBean? = state.datasValue.toModel()
                    if (profileBean != null) {
                        findViewById<TextView>(R.id.tv_name).text = profileBean.name
                        findViewById<TextView>(R.id.tv_email).text = profileBean.email
                        // When holds is null the text view keeps its layout text. Example:
                        // available 2 and total 5 fill the format's first and second placeholders
                        // in that order.
                        profileBean.holds?.let {
                            findViewById<TextView>(R.id.tv_holds).text =
                                String.format(
                                    getString(R.string.xofyavailable),
                                    it.available,
                                    it.total
                                )
                        }
                        profileBean.loans?.let {
                            findViewById<TextView>(R.id.tv_loans).text =
                                String.format(
                                    getString(R.string.xofyavailable),
                                    it.available,
                                    it.total
                                )
                        }
                    }
                }

                is CatalogProfileViewModel.ProfileState.Failed -> {
                    // Only a toast is shown; the content stays visible with whatever it held
                    // before.
                    ToastHelper.showMessage(
                        this,
                        getString(R.string.datas_parse_failed)
                    )
                }

                is CatalogProfileViewModel.ProfileState.Removed -> finish()

                is CatalogProfileViewModel.ProfileState.LoggedOut -> {
                    // isGone also drops the button's layout space.
                    findViewById<TextView>(R.id.tv_disconnect).isGone = true
                }
            }
        }

        // Loading starts only after the observer is registered.
        viewModel.loadProfileData(context = this)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * The extra keys are private, so start is the only way given here to build a valid launch
     * intent.
     */
    companion object Launcher {

        private const val EXTRA_TITLE: String = "title"
        private const val EXTRA_AUTHENTICATION_DOCUMENT: String = "authenticationDocument"

        fun start(context: Context, document: AuthenticationDocument, title: String) {
            context.startActivity(
                Intent(
                    context,
                    CatalogProfileActivity::class.java
                ).apply {
                    putExtra(EXTRA_AUTHENTICATION_DOCUMENT, document)
                    putExtra(EXTRA_TITLE, title)
                }
            )
        }
    }
}
