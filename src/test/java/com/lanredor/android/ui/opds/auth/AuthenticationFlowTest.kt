/*
 * Drives the app's HTTP client against the test server's protected shelf feed, and drives the LCP
 * passphrase dialog, under Robolectric. Each fetch runs on its own thread, so the main thread
 * stays free to answer the login screen that the client starts in the meantime. fetchShelf returns
 * a lambda that yields null until the request ends, and poll reads it. nextLogin builds the
 * started AuthenticationActivity and submit fills it in and sends it. Saved credentials are then
 * read back through AuthenticationCredentialsDao under the server's auth.json URL.
 */
package com.lanredor.android.ui.opds.auth

import com.lanredor.android.ServerTest
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.lanredor.android.R
import com.lanredor.android.ui.authentication.LcpAuthenticationDialog
import com.lanredor.server.CatalogServer
import com.lanredor.android.utils.opds.extensions.createClient
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.http.HttpException
import org.readium.r2.shared.util.http.HttpRequest
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A guarded feed of the stand-in catalog server asked for through the app's HTTP client. */
@RunWith(RobolectricTestRunner::class)
class AuthenticationFlowTest : ServerTest() {

    /** 401 → login screen; a wrong PIN is refused and asked again, the right one stored, then reused unasked. */
    @Test
    fun loginRefusedThenStoredAndReused() {
        // Interaction is allowed, so the 401 may start the login screen. The result is only
        // expected after that screen has been answered.
        val fetch = fetchShelf(allowUserInteraction = true)
        submit(nextLogin(), "reader", "wrong")
        // A refused password does not end the fetch. It brings up a second login activity, which
        // must show the error view and keep the login typed before.
        val again = nextLogin()
        assertTrue(again.findViewById<TextView>(R.id.tv_error).isVisible)
        assertEquals("reader", again.findViewById<EditText>(R.id.login_input).text.toString())
        submit(again, "reader", CatalogServer.PASSWORD)
        assertTrue(poll(fetch).isSuccess)
        // Credentials are looked up by the authentication document's URL, auth.json, not by the
        // shelf URL that was fetched.
        assertEquals(AuthenticationCredentials.Basic("reader", CatalogServer.PASSWORD),
            AuthenticationCredentialsDao(app).findCredentials(server.baseUrl + "auth.json"))

        // A second client with interaction off succeeds from the stored credentials alone.
        // Afterwards no activity may have been started.
        assertTrue(poll(fetchShelf(allowUserInteraction = false)).isSuccess)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** Up on the login screen cancels: the 401 comes back and nothing is stored; without interaction no screen. */
    @Test
    fun cancelledOrNonInteractiveLoginFails() {
        val fetch = fetchShelf(allowUserInteraction = true)
        val login = nextLogin()
        // Navigating up is the cancel path. The fetch that was waiting then ends with the original
        // Unauthorized kind.
        login.onSupportNavigateUp()
        assertEquals(HttpException.Kind.Unauthorized, poll(fetch).exceptionOrNull()?.kind)
        assertNull(AuthenticationCredentialsDao(app).findCredentials(server.baseUrl + "auth.json"))

        // With interaction off and nothing stored, the 401 comes straight back and no screen is
        // started.
        assertEquals(HttpException.Kind.Unauthorized, poll(fetchShelf(allowUserInteraction = false)).exceptionOrNull()?.kind)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** The LCP passphrase prompt: a submitted passphrase comes back hashed, a dismissed prompt as null. */
    @Test
    fun lcpPassphraseSubmitAndCancel() {
        // A bare AppCompatActivity is enough as the host, because the dialog is found in its
        // fragment manager under the tag lcpAuthentication.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val license = JSONObject("""{"encryption":{"user_key":{"text_hint":"Your card"}},"links":[]}""")
        // A null entry means the round dismisses the dialog instead of submitting it.
        for (passphrase in listOf("secret", null)) {
            // The marker "none" tells a call still running apart from one that has returned null.
            var answer: String? = "none"
            // The call runs blocking on a background thread while the test drives the dialog on
            // the main thread. The answer is written back from that thread.
            thread { answer = runBlocking { LcpAuthenticationDialog.askHashedPassphrase(activity, license) } }
            val dialog = poll { activity.supportFragmentManager.findFragmentByTag("lcpAuthentication") as? LcpAuthenticationDialog }
            val view = poll { dialog.view }
            assertEquals("This publication is protected by a passphrase. Hint: Your card", view.findViewById<TextView>(R.id.prompt).text.toString())
            if (passphrase == null) {
                dialog.dismiss()
            } else {
                view.findViewById<EditText>(R.id.passphrase_input).setText(passphrase)
                view.findViewById<TextView>(R.id.submit_button).performClick()
            }
            // For a submit, the lambda returns the answer as soon as it is no longer "none". For a
            // dismiss, it returns Unit once the answer is null, because a null result alone would
            // never end the poll.
            poll { answer.takeIf { it != "none" } ?: if (passphrase == null && answer == null) Unit else null }
            assertEquals(if (passphrase == null) null else SECRET_SHA256, answer)
            // The lambda yields Unit only when no fragment with the tag is left. This keeps the
            // next round from finding the old dialog.
            poll { activity.supportFragmentManager.findFragmentByTag("lcpAuthentication")?.let { null } ?: Unit }
        }
    }

    /**
     * Starts the request at once and hands back a reader for its result, which stays null while
     * the request is in flight.
     */
    private fun fetchShelf(allowUserInteraction: Boolean): () -> Try<*, HttpException>? {
        var result: Try<*, HttpException>? = null
        val client = HttpClient.createClient(app, allowUserInteraction)
        thread { result = runBlocking { client.fetch(HttpRequest(server.baseUrl + "opds2/shelf.json")) } }
        return { result }
    }

    /**
     * Takes the next intent the app started and checks that it targets AuthenticationActivity. It
     * then builds that activity through setup and idles so that posted work has run before fields
     * are read.
     */
    private fun nextLogin(): AuthenticationActivity {
        val intent = poll { shadowOf(app).nextStartedActivity }
        assertEquals(AuthenticationActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(AuthenticationActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Every submit, right or wrong, is expected to finish this activity. A refusal shows up as a
     * new login activity instead.
     */
    private fun submit(activity: AuthenticationActivity, login: String, password: String) {
        activity.findViewById<EditText>(R.id.login_input).setText(login)
        activity.findViewById<EditText>(R.id.password_input).setText(password)
        activity.findViewById<TextView>(R.id.submit_button).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }


    private companion object {
        /**
         * This is the value askHashedPassphrase must return for the passphrase "secret", compared
         * as a string.
         */
        const val SECRET_SHA256 = "2bb1b87d13acad6621975845e70f331de99e587ba9d7a8235e210fccde5a0411"
    }
}
