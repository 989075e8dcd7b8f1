/*
 * Covers the account management screens against the test server. It follows the account list to a
 * user profile, checks disconnect and remove on the account detail screen, and checks that three
 * screens shut their background executors when destroyed. Accounts come from ServerTest's account
 * helper. Credentials are checked through AuthenticationCredentialsDao and account rows through
 * the database's authentication DAO.
 */
package com.lanredor.android.ui.setting

import com.lanredor.android.ServerTest
import android.content.Intent
import android.view.View
import com.lanredor.android.R
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.ui.opds.auth.AuthenticationCredentialsDao
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class AccountsAndProfilesTest : ServerTest() {

    /** Account list → a signed-in library's profile shows its reader; disconnect deletes the credentials. */
    @Test
    fun accountProfileShowsThenDisconnects() {
        val authentication = account("Ada's library ${server.baseUrl}")
        val accounts = show<AccountManageActivity>(Intent(app, AccountManageActivity::class.java))
        // find may return a child that holds the title text. The loop climbs to the first
        // clickable ancestor, which is the row that takes the tap.
        var row: View = poll { find(accounts.window.decorView, authentication.title) }
        while (!row.isClickable) row = row.parent as View
        row.performClick()
        // The row starts the profile screen, and its intent is taken from the app and built.
        val profile = show<UserProfileActivity>(poll { shadowOf(app).nextStartedActivity })
        val shown = poll { texts(profile.window.decorView).takeIf { "Ada Reader" in it } }
        assertTrue(shown.toString(), "reader@example.org" in shown && authentication.title in shown)

        profile.onOptionsItemSelected(RoboMenuItem(R.id.menu_disconnect))
        // The lambda yields true only once the credentials for the account's identifier are gone.
        poll { (credentials.findCredentials(authentication.identifier) == null).takeIf { it } }
    }

    /** Account detail: the shelf row shows, disconnect deletes the credentials, remove deletes the account. */
    @Test
    fun accountDetailDisconnectsAndRemoves() {
        val authentication = account("Ada's card ${server.baseUrl}")
        val detail = show<AccountManageDetailActivity>(Intent(app, AccountManageDetailActivity::class.java)
            .putExtra(AccountManageDetailActivity.getExtraKey(), authentication))
        val disconnect = detail.findViewById<View>(R.id.ll_disconnect)
        // Both rows must be shown before disconnect is clicked.
        poll { (detail.findViewById<View>(R.id.ll_bookshelf).isShown && disconnect.isShown).takeIf { it } }
        disconnect.performClick()
        poll { (credentials.findCredentials(authentication.identifier) == null).takeIf { it } }
        // Once disconnected, the account hides its disconnect row.
        assertFalse(disconnect.isShown)
        detail.findViewById<View>(R.id.tv_remove).performClick()
        poll { detail.isFinishing.takeIf { it } }
        // Remove deletes the account row itself, looked up by the same identifier.
        assertNull(runBlocking { dao.getAuthenticationById(authentication.identifier) })
    }

    /** The account screens and the preferences let their thread pools go when they are destroyed. */
    @Test
    fun screensClosePoolsWhenDestroyed() {
        val detail = Intent(app, AccountManageDetailActivity::class.java).putExtra(AccountManageDetailActivity.getExtraKey(), account("Ada's card"))
        // Each activity is created, set up and destroyed straight away. Its backgroundDispatcher's
        // executor must be an ExecutorService so that isShutdown can be read.
        val pools = listOf(Robolectric.buildActivity(AccountManageActivity::class.java).setup().destroy().get().backgroundDispatcher,
            Robolectric.buildActivity(AccountManageDetailActivity::class.java, detail).setup().destroy().get().backgroundDispatcher,
            Robolectric.buildActivity(PreferencesActivity::class.java).setup().destroy().get().backgroundDispatcher)
        assertTrue(pools.all { (it.executor as ExecutorService).isShutdown })
    }

    /**
     * Both are getters, so every use opens the same stores the app reads.
     */
    private val credentials get() = AuthenticationCredentialsDao(app)
    private val dao get() = CantookDatabase.getInstance(app).authenticationDao()

}
