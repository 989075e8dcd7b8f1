/*
 * Reads, writes and clears one account's credentials in SecureCredentialStore, with every entry
 * keyed by the same id. Saving deletes first, so an id holds only one kind, Basic or Token.
 */
package com.lanredor.android.ui.opds.auth

import android.content.Context
import com.lanredor.android.utils.SecureCredentialStore

/** Credentials kept in the secure store under an authentication document id. */
class AuthenticationCredentialsDao(context: Context) {

    private val store = SecureCredentialStore.getInstance(context)

    fun findCredentials(id: String): AuthenticationCredentials? {
        val username = store.getUsername(id)
        val password = store.getPassword(id)
        // Basic wins when both username and password are stored. A lone username or password is
        // ignored and the token is checked instead; with neither, the result is null.
        if (username != null && password != null) {
            return AuthenticationCredentials.Basic(username, password)
        }
        return store.getAccessToken(id)?.let { AuthenticationCredentials.Token(it, store.getRefreshToken(id)) }
    }

    /** Replaces whatever was kept under [id]. */
    fun saveCredentials(credentials: AuthenticationCredentials, id: String) {
        // Clearing first means switching from Basic to Token leaves no old password behind. It
        // also means a token without a refresh token drops the old refresh token.
        deleteCredentials(id)
        when (credentials) {
            is AuthenticationCredentials.Basic -> {
                store.saveUsername(id, credentials.username)
                store.savePassword(id, credentials.password)
            }
            is AuthenticationCredentials.Token -> {
                store.saveAccessToken(id, credentials.accessToken)
                credentials.refreshToken?.let { store.saveRefreshToken(id, it) }
            }
        }
    }

    /**
     * All four entries are removed, whichever kind was saved.
     */
    fun deleteCredentials(id: String) {
        store.removeUsername(id)
        store.removePassword(id)
        store.removeAccessToken(id)
        store.removeRefreshToken(id)
    }
}
