package com.lanredor.android.ui.opds.auth

/**
 * The login screen's side of an authentication flow.
 */
object LoginFlow {

    /** What the user entered: a login and password, or an access token. */
    data class LoginRequest(
        val login: String = "",
        val password: String = "",
        val token: String? = null
    )
}
