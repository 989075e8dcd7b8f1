/*
 * Runs an authentication screen that shows a credentials form or a token form, depending on the
 * interaction handed over through the companion's static slot. createIntent must be called before
 * the activity starts, because the view model factory reads the stored controller and interaction
 * pair. The activity then follows the view model's title and finished flag. It cancels the view
 * model only on a real exit.
 */
package com.lanredor.android.ui.opds.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.lanredor.android.R
import com.lanredor.android.databinding.CatalogAuthenticationActivityBinding
import com.lanredor.android.ui.common.NavigateUpHandler

internal class AuthenticationActivity : AppCompatActivity() {

    companion object Launcher {
        // Controller and interaction handed over by createIntent() to the next activity instance.
        private var pendingLaunch: Pair<AuthenticationController, AuthenticationController.AuthenticationInteraction>? = null

        fun createIntent(
            context: Context,
            controller: AuthenticationController,
            interaction: AuthenticationController.AuthenticationInteraction,
            flags: Int = 0
        ): Intent {
            // Each call overwrites the slot, so only the latest pair survives. It is not cleared
            // here, so a later instance sees it too.
            pendingLaunch = controller to interaction
            return Intent(context, AuthenticationActivity::class.java).apply {
                this.flags = flags
            }
        }
    }

    private val viewModel by viewModels<AuthenticationViewModel> { AuthenticationViewModel.Factory.create(pendingLaunch?.first, pendingLaunch?.second) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = CatalogAuthenticationActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A static field is lost when the process is recreated, so with nothing pending there is
        // nothing to authenticate and the screen closes.
        if (pendingLaunch == null) {
            finish()
            return
        }

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        when (viewModel.interaction) {
            is AuthenticationController.AuthenticationInteraction.CredentialsInteraction -> showFragment(CredentialsFragment())
            is AuthenticationController.AuthenticationInteraction.TokenInteraction -> showFragment(TokenFragment())
            null -> finish()
        }

        viewModel.title.observe(this) {
            supportActionBar?.title = it
        }

        viewModel.isFinished.observe(this) { isFinished ->
            if (isFinished) {
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing is false on a configuration change, so rotation keeps the authentication
        // alive.
        if (isFinishing) {
            viewModel.cancel()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        val handler = findAuthFragment() as? NavigateUpHandler
        // The up action closes the screen unless the current fragment reports that it handled up
        // itself.
        if (handler == null || !handler.handleNavigateUp()) {
            finish()
        }

        return true
    }

    /**
     * Any view model made with this default factory is also built from the pending pair.
     */
    override fun getDefaultViewModelProviderFactory(): ViewModelProvider.Factory {
        return AuthenticationViewModel.Factory.create(pendingLaunch?.first, pendingLaunch?.second)
    }

    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().apply {
            // The tag is what findAuthFragment looks up. Using replace keeps a single fragment in
            // the container.
            replace(R.id.container, fragment, "authFragment")
            commit()
        }
    }

    private fun findAuthFragment() = supportFragmentManager.findFragmentByTag("authFragment")
}
