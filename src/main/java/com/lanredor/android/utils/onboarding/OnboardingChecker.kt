package com.lanredor.android.utils.onboarding

import android.content.Context
import com.lanredor.android.bean.config.BrandingConfig
import com.lanredor.android.utils.PreferenceStore

/**
 * Onboarding is done when the branding config names no steps, or once it has been completed.
 */
class OnboardingChecker(private val config: BrandingConfig, context: Context) {
    private val preferences = PreferenceStore.getInstance(context)

    fun isOnboarded(): Boolean = config.onboarding.isEmpty() || preferences.getBoolean(KEY_ONBOARDED, false)

    fun setOnboarded() {
        preferences.putBoolean(KEY_ONBOARDED, true)
    }

    private companion object {
        const val KEY_ONBOARDED = "onboarded"
    }
}
