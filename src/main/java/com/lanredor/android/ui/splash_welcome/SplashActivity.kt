package com.lanredor.android.ui.splash_welcome

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.lanredor.android.R
import com.lanredor.android.bean.config.BrandingConfig
import com.lanredor.android.ui.MainActivity
import com.lanredor.android.ui.onboarding.OnboardingActivity
import com.lanredor.android.utils.onboarding.OnboardingChecker
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        /**
         * Launches a coroutine, waits for 2 seconds, and then checks onboarding status.
         * If onboarding is not completed, the user is redirected to the Onboarding screen;
         * otherwise, they are redirected to the Main screen.
         */
        lifecycleScope.launch {
            // Because this runs in lifecycleScope, destroying the activity during the wait cancels
            // it and nothing is started; a recreated activity restarts the full two seconds.
            delay(2000) // Delay for 2 seconds

            // The same checker instance is passed on to OnboardingActivity.newIntent.
            val onboardingChecker = OnboardingChecker(BrandingConfig.get(this@SplashActivity), this@SplashActivity)

            // Redirects based on onboarding status
            val nextIntent = if (!onboardingChecker.isOnboarded()) {
                // Redirect to Onboarding if not onboarded
                OnboardingActivity.newIntent(this@SplashActivity, onboardingChecker)
            } else {
                // Redirect to Main if onboarded
                MainActivity.newIntent(this@SplashActivity)
            }
            // Start the activity and finish the splash screen
            startActivity(nextIntent)
            // Finishing removes the splash from the back stack, so Back from the next screen does
            // not return here.
            finish()
        }
    }
}
