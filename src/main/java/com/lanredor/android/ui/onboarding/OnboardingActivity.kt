package com.lanredor.android.ui.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lanredor.android.bean.config.BrandingConfig
import com.lanredor.android.bean.config.Onboarding
import com.lanredor.android.ui.MainActivity
import com.lanredor.android.utils.onboarding.OnboardingChecker

/**
 * Shows the onboarding steps of the branding config one after the other. Each step's next shows
 * the following one; after the last, onboarding is recorded and the main screen opens.
 */
class OnboardingActivity : AppCompatActivity(), BaseOnboardingFragment.NavigationListener {

    companion object {
        private const val STATE_STEP = "step"

        /** The checker handed to [newIntent]; one is made again if the process was restarted. */
        private var checker: OnboardingChecker? = null

        fun newIntent(context: Context, checker: OnboardingChecker): Intent {
            this.checker = checker
            return Intent(context, OnboardingActivity::class.java)
        }
    }

    private lateinit var config: BrandingConfig
    private var step = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = BrandingConfig.get(this)
        if (savedInstanceState == null) onNext() else step = savedInstanceState.getInt(STATE_STEP)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_STEP, step)
    }

    override fun onNext() {
        step++
        val fragment = when (val next = config.onboarding.getOrNull(step)) {
            is Onboarding.AddCatalog -> AddCatalogFragment.create(next)
            is Onboarding.AddPublications -> AddPublicationsFragment.create(next.url)
            null -> {
                (checker ?: OnboardingChecker(config, this)).setOnboarded()
                startActivity(MainActivity.newIntent(this))
                finish()
                return
            }
        }
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
    }
}
