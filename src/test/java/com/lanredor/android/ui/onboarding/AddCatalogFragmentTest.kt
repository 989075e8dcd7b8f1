package com.lanredor.android.ui.onboarding

import com.lanredor.android.ServerTest
import android.app.Activity
import android.content.Intent
import android.view.View
import com.lanredor.android.R
import com.lanredor.android.bean.config.Onboarding
import com.lanredor.android.ui.MainActivity
import com.lanredor.android.ui.catalogs.CatalogRegistryActivity
import com.lanredor.android.ui.opds.OPDSActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The onboarding steps of the branding config, beside the stand-in catalog server. */
@RunWith(RobolectricTestRunner::class)
class AddCatalogFragmentTest : ServerTest() {

    /** Adding the configured library (a plain feed) opens it as an OPDS feed; on return the books step lists the feed's books; done opens the main screen. */
    @Test
    fun addPlainFeedThenBooksThenMain() {
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val started = add(onboarding)
        assertEquals(OPDSActivity::class.java.name, started.component?.className)
        shadowOf(onboarding).receiveResult(started, Activity.RESULT_CANCELED, null)
        waitFor { "A Small Book" in texts(onboarding.window.decorView) }
        onboarding.findViewById<View>(R.id.btn_primary).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(onboarding).nextStartedActivity.component?.className)
    }

    /** A feed of catalogs opens the catalog registry; a feed that can't be read is told and Add works again. */
    @Test
    fun addCatalogsFeedOrUnreadable() {
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        show(onboarding, server.baseUrl + "opds2/catalogs.json")
        val started = add(onboarding)
        assertEquals(CatalogRegistryActivity::class.java.name, started.component?.className)

        show(onboarding, server.baseUrl + "opds2/missing.json")
        val button = onboarding.findViewById<View>(R.id.btn_primary)
        button.performClick()
        waitFor { button.isEnabled }
        assertEquals("The catalog could not be read.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(onboarding).nextStartedActivityForResult)
    }

    private fun show(onboarding: OnboardingActivity, source: String) {
        onboarding.supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, AddCatalogFragment.create(Onboarding.AddCatalog(source, null))).commitNow()
    }

    /** Taps Add and waits for the screen it starts. */
    private fun add(onboarding: OnboardingActivity): Intent {
        onboarding.findViewById<View>(R.id.btn_primary).performClick()
        var intent: Intent? = null
        waitFor { shadowOf(onboarding).nextStartedActivityForResult?.also { intent = it.intent } != null }
        return intent!!
    }

}
