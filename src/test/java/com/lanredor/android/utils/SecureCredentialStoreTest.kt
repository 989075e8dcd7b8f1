/*
 * Saves access and refresh tokens, usernames and passwords under two ids in the
 * SecureCredentialStore singleton. It checks that each id reads back only its own values, and that
 * removing one id's entries leaves the other id's token in place.
 */
package com.lanredor.android.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureCredentialStoreTest {

    @Test
    fun credentialsAreKeptPerId() {
        val store = SecureCredentialStore.getInstance(ApplicationProvider.getApplicationContext<Context>())
        store.saveAccessToken("a", "token-a")
        store.saveRefreshToken("a", "refresh-a")
        store.saveUsername("a", "ann")
        store.savePassword("a", "secret")
        store.saveAccessToken("b", "token-b")
        assertEquals(listOf("token-a", "refresh-a", "ann", "secret"),
            listOf(store.getAccessToken("a"), store.getRefreshToken("a"), store.getUsername("a"), store.getPassword("a")))
        // b has only an access token, so its username is null.
        assertNull(store.getUsername("b"))

        // Each remove must return true; && stops at the first false, so all four have to succeed
        // for the assertion to pass.
        assertTrue(store.removeAccessToken("a") && store.removeRefreshToken("a") && store.removeUsername("a") && store.removePassword("a"))
        assertNull(store.getAccessToken("a"))
        assertNull(store.getPassword("a"))
        assertEquals("token-b", store.getAccessToken("b"))
    }
}
