package com.lanredor.android.ui.authentication

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.lanredor.android.R
import com.lanredor.android.databinding.LcpAuthenticationDialogBinding
import com.lanredor.android.utils.ExternalLinkOpener
import com.lanredor.android.utils.extensions.view.TextWatchers
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class LcpAuthenticationDialog(
    private val hint: String,
    private val hintUrl: String? = null,
    private val error: String? = null,
    private val callback: (pass: String?) -> Unit
) : BottomSheetDialogFragment() {

    // Set once a passphrase was submitted, so dismissing does not report a cancellation.
    private var submitted = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = LcpAuthenticationDialogBinding.inflate(inflater)

        binding.prompt.text = getString(R.string.lcp_authentication_prompt_label, hint)
        binding.passphraseInputLayout.error = error

        // submitted is set before dismiss() so that onDismiss does not also report null. The
        // callback then gets the typed text, which may be empty but is never null.
        val submitAction = {
            submitted = true
            dismiss()
            callback(binding.passphraseInput.text.toString())
        }
        binding.submitButton.setOnClickListener { submitAction() }

        TextWatchers.onEnter(binding.passphraseInput) {
            submitAction()
        }

        // The hint link is shown only when a hintUrl was given.
        binding.hintLink.isVisible = hintUrl != null
        binding.hintLink.setOnClickListener { hintUrl?.let { ExternalLinkOpener.open(it, binding.hintLink.context) } }

        return binding.root
    }

    /**
     * Any dismissal without a submit (back, swipe, outside tap) reports null, meaning the prompt
     * was cancelled.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (!submitted) {
            callback(null)
        }
    }
}
