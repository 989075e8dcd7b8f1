package com.lanredor.android.ui.authentication

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import com.lanredor.android.R
import com.lanredor.android.databinding.LcpAuthenticationDialogBinding
import com.lanredor.android.utils.ExternalLinkOpener
import com.lanredor.android.utils.extensions.view.TextWatchers
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.security.MessageDigest
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.firstWithRel

class LcpAuthenticationDialog(
    private val hint: String = "",
    private val hintUrl: String? = null,
    private val error: String? = null,
    private val callback: (pass: String?) -> Unit = {}
) : BottomSheetDialogFragment() {

    // Set once a passphrase was submitted, so dismissing does not report a cancellation.
    private var submitted = false

    /**
     * The fragment manager restores the dialog with its defaults, without its caller, which the
     * dismissal of the first dialog has already told of a cancellation: the restored one goes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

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

    companion object {
        /**
         * Asks on [activity] for the passphrase of the LCP licence [license] (its JSON gives the hint
         * and the hint link); gives its SHA-256 in hex, the form a licence link carries, or null when
         * the user cancels.
         */
        suspend fun askHashedPassphrase(activity: FragmentActivity, license: JSONObject): String? {
            val hint = license.optJSONObject("encryption")?.optJSONObject("user_key")?.optString("text_hint").orEmpty()
            val hintUrl = Link.fromJSONArray(license.optJSONArray("links")).firstWithRel("hint")?.href
            val passphrase = withContext(Dispatchers.Main) {
                suspendCancellableCoroutine<String?> { continuation ->
                    LcpAuthenticationDialog(hint, hintUrl) { continuation.resume(it) }
                        .show(activity.supportFragmentManager, "lcpAuthentication")
                }
            } ?: return null
            return MessageDigest.getInstance("SHA-256").digest(passphrase.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }
}
