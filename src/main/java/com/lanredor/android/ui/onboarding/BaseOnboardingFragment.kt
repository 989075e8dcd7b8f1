package com.lanredor.android.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.lanredor.android.databinding.FragmentOnboardingBinding

/**
 * One onboarding step: a title, an optional body, the content the step adds in [addCoverImage],
 * and up to two actions. The host activity moves on through [NavigationListener].
 */
abstract class BaseOnboardingFragment(
    @StringRes private val titleRes: Int,
    @StringRes private val bodyRes: Int = 0
) : Fragment() {

    /** Implemented by the host activity. */
    interface NavigationListener {
        fun onNext()
    }

    private var _binding: FragmentOnboardingBinding? = null

    /** Valid between onCreateView and onDestroyView. */
    protected val binding: FragmentOnboardingBinding get() = _binding!!

    protected val navigationListener: NavigationListener
        get() = requireActivity() as NavigationListener

    /** Adds the step's content to [container], above the title. */
    abstract fun addCoverImage(inflater: LayoutInflater, container: ViewGroup)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentOnboardingBinding.inflate(inflater, container, false)
        _binding = binding
        binding.title.setText(titleRes)
        if (bodyRes != 0) binding.body.setText(bodyRes) else binding.body.visibility = View.GONE
        addCoverImage(inflater, binding.content)
        return binding.root
    }

    fun setPrimaryAction(@StringRes textRes: Int, action: () -> Unit) {
        binding.btnPrimary.setText(textRes)
        binding.btnPrimary.setOnClickListener { action() }
    }

    fun setSecondaryAction(@StringRes textRes: Int, action: () -> Unit) {
        binding.btnSecondary.setText(textRes)
        binding.btnSecondary.visibility = View.VISIBLE
        binding.btnSecondary.setOnClickListener { action() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
