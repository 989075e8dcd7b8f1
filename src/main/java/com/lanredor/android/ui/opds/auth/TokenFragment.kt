package com.lanredor.android.ui.opds.auth

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.lanredor.android.R
import com.lanredor.android.ui.common.NavigateUpHandler

/**
 * Asks for the access token given by the library's sign-in page, which it can open again.
 */
class TokenFragment : Fragment(R.layout.fragment_authentication_token), NavigateUpHandler {

    private val viewModel by activityViewModels<AuthenticationViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.interaction?.let { viewModel.setTitle(it.document.title) }
        val token = view.findViewById<EditText>(R.id.token_input)
        view.findViewById<Button>(R.id.retry_button).setOnClickListener { viewModel.retry() }
        view.findViewById<Button>(R.id.submit_button).setOnClickListener {
            viewModel.submitLogin(LoginFlow.LoginRequest(token = token.text.toString()))
        }
    }

    /** Up cancels the login; the screen then closes. */
    override fun handleNavigateUp(): Boolean {
        viewModel.cancel()
        return false
    }
}
