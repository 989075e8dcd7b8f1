package com.lanredor.android.ui.setting

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.test.core.app.ApplicationProvider
import com.lanredor.android.R
import com.lanredor.android.app.DeApplication
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.Authentication
import com.lanredor.android.ui.opds.auth.AuthenticationCredentials
import com.lanredor.android.ui.opds.auth.AuthenticationCredentialsDao
import com.lanredor.android.ui.opds.auth.AuthenticationDocument
import com.lanredor.server.CatalogServer
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class ProfileAndPreferencesTest {

    private lateinit var server: CatalogServer
    private val app get() = ApplicationProvider.getApplicationContext<DeApplication>()

    @Before
    fun startServer() {
        server = CatalogServer().start()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Account list → a signed-in library's profile shows its reader; disconnect deletes the credentials. */
    @Test
    fun accountProfileShowsThenDisconnects() {
        val document = AuthenticationDocument.fromBytes(URL(server.baseUrl + "auth.json").readBytes())!!
        val credentials = AuthenticationCredentialsDao(app)
        credentials.saveCredentials(AuthenticationCredentials.Basic(CatalogServer.USER, CatalogServer.PASSWORD), document.id)
        runBlocking {
            CantookDatabase.getInstance(app).authenticationDao()
                .insertAuthentication(Authentication(identifier = document.id, title = "Ada's library", type = "http://opds-spec.org/auth/basic"))
        }
        val accounts = show<AccountManageActivity>(Intent(app, AccountManageActivity::class.java))
        var row: View = poll { find(accounts.window.decorView, "Ada's library") }
        while (!row.isClickable) row = row.parent as View
        row.performClick()
        val profile = show<UserProfileActivity>(poll { shadowOf(app).nextStartedActivity })
        val shown = poll { texts(profile.window.decorView).takeIf { "Ada Reader" in it } }
        assertTrue(shown.toString(), "reader@example.org" in shown && "Ada's library" in shown)

        profile.onOptionsItemSelected(RoboMenuItem(R.id.menu_disconnect))
        poll { (credentials.findCredentials(document.id) == null).takeIf { it } }
        assertNull(credentials.findCredentials(document.id))
    }

    /** Choosing dark in the theme list switches the app to night mode at once; default follows the system. */
    @Test
    fun themePreferenceApplies() {
        val activity = show<PreferencesActivity>(Intent(app, PreferencesActivity::class.java))
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as PreferencesActivity.PreferencesFragment
        val theme = fragment.findPreference<ListPreference>("themePref")!!
        assertTrue(theme.callChangeListener("dark"))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(theme.callChangeListener("default"))
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> show(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get().also {
            shadowOf(Looper.getMainLooper()).idle()
        }

    private fun <T> poll(value: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun texts(view: View): List<String> = when {
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
