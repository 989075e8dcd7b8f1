/*
 * Opens a token-protected shelf in OPDSActivity and walks through the token login. The 401 starts
 * two things: a browser view of the server's signin page and the AuthenticationActivity. The token
 * typed there must load the feed and be stored under the auth-token.json URL.
 */
package com.lanredor.android.ui.opds.auth

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.lanredor.android.R
import com.lanredor.android.ServerTest
import com.lanredor.android.ui.opds.OPDSActivity
import com.lanredor.server.CatalogServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A feed guarded by a token (OAuth implicit) authentication of the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TokenLoginTest : ServerTest() {

    /**
     * This is the key the token credentials are expected under: the authentication document's URL.
     */
    private val id get() = server.baseUrl + "auth-token.json"

    /** 401 → the token screen opens the sign-in page (again on retry); the token entered opens the feed and is stored. */
    @Test
    fun tokenLoginOpensSignInPageThenFeed() {
        val feed = show<Activity>(OPDSActivity.intentForUrl(app, server.baseUrl + "token/shelf.json"))
        // The two started intents are told apart by ACTION_VIEW rather than by the order in which
        // they were started.
        val (page, screen) = listOf(nextStarted(), nextStarted()).partition { it.action == Intent.ACTION_VIEW }
        val signIn = server.baseUrl + "signin"
        assertEquals(signIn, page.single().dataString)
        val login = show<AuthenticationActivity>(screen.single())
        assertEquals("Token Library", login.supportActionBar?.title)
        login.findViewById<View>(R.id.retry_button).performClick()
        // Retry launches the signin page again instead of submitting anything.
        assertEquals(signIn, nextStarted().dataString)
        login.findViewById<EditText>(R.id.token_input).setText(CatalogServer.TOKEN)
        login.findViewById<View>(R.id.submit_button).performClick()
        waitFor { "A Small Book" in texts(feed) }
        assertTrue(login.isFinishing)
        // The stored credential is a Token, not Basic, and it holds exactly the token typed.
        assertEquals(AuthenticationCredentials.Token(CatalogServer.TOKEN), AuthenticationCredentialsDao(app).findCredentials(id))
    }
}
