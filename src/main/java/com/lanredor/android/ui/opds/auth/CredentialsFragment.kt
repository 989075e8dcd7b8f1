/*
 * Fills a login form from the current interaction held by the activity's AuthenticationViewModel.
 * A tap sends the typed login and password back through that view model as a LoginRequest. The
 * submit button is disabled while the view model reports loading. Up cancels through the same view
 * model.
 */
package com.lanredor.android.ui.opds.auth

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.lanredor.android.R
import com.lanredor.android.ui.common.NavigateUpHandler

/**
 * Asks for a login and password, labelled by the authentication document's labels.
 */
class CredentialsFragment : Fragment(R.layout.fragment_authentication_credentials), NavigateUpHandler {

    /**
     * The view model is scoped to the activity, so it is shared with the activity and the other
     * login fragments.
     */
    private val viewModel by activityViewModels<AuthenticationViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any other interaction, or none, returns early: the form stays blank and submit is never
        // wired.
        val interaction = viewModel.interaction as? AuthenticationController.AuthenticationInteraction.CredentialsInteraction ?: return
        viewModel.setTitle(interaction.document.title)
        val login = view.findViewById<EditText>(R.id.login_input)
        val password = view.findViewById<EditText>(R.id.password_input)
        // When the document gives no label, the layout's own hint stays.
        interaction.authentication.labels.login?.let { login.hint = it }
        interaction.authentication.labels.password?.let { password.hint = it }
        // Refused credentials: the login they had is kept and the refusal told.
        (interaction.expiredCredentials as? AuthenticationCredentials.Basic)?.let { login.setText(it.username) }
        // The error shows for any refused credentials, including token ones, though only Basic
        // ones refill the login.
        view.findViewById<TextView>(R.id.tv_error).isVisible = interaction.expiredCredentials != null
        val submit = view.findViewById<Button>(R.id.submit_button)
        submit.setOnClickListener {
            viewModel.submitLogin(LoginFlow.LoginRequest(login.text.toString(), password.text.toString()))
        }
        // Disabling submit while loading prevents a second submit while one is in progress.
        viewModel.loading.observe(viewLifecycleOwner) { submit.isEnabled = !it }
    }

    /** Up cancels the login; the screen then closes. */
    override fun handleNavigateUp(): Boolean {
        viewModel.cancel()
        // Returning false leaves up unhandled, so the default navigation still runs after cancel.
        return false
    }
}
