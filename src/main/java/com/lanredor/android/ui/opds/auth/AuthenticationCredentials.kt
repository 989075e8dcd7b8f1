package com.lanredor.android.ui.opds.auth

import android.util.Base64
import org.readium.r2.shared.util.http.HttpRequest

/** What a library accepts as proof of an account: a login and password, or an OAuth token. */
sealed class AuthenticationCredentials {

    /** The request with these credentials in its Authorization header. */
    fun applyTo(request: HttpRequest): HttpRequest =
        request.copy(headers = request.headers + ("Authorization" to authorization))

    protected abstract val authorization: String

    data class Basic(val username: String, val password: String) : AuthenticationCredentials() {
        override val authorization: String
            get() = "Basic " + Base64.encodeToString("$username:$password".toByteArray(), Base64.NO_WRAP)
    }

    data class Token(val accessToken: String, val refreshToken: String? = null) : AuthenticationCredentials() {
        override val authorization: String
            get() = "Bearer $accessToken"
    }
}
