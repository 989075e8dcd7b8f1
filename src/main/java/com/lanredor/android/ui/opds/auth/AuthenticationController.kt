package com.lanredor.android.ui.opds.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.utils.ExternalLinkOpener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import org.readium.r2.shared.publication.firstWithRel
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.http.HttpException
import org.readium.r2.shared.util.http.HttpRequest

/**
 * Gets new credentials for the stored authentication [authenticationId] after [unauthorizedRequest]
 * was refused: the user is asked on the login screen when [allowUserInteraction], else it fails.
 */
class AuthenticationController(
    private val authenticationId: Int,
    private val unauthorizedRequest: HttpRequest,
    private val expiredCredentials: AuthenticationCredentials?,
    private val allowUserInteraction: Boolean,
) {

    /** What the login screen asks for, from the authentication document. */
    sealed class AuthenticationInteraction {
        abstract val document: AuthenticationDocument
        abstract val authentication: AuthenticationDocument.Authentication

        /** A login and password; [expiredCredentials] were refused, if any. */
        data class CredentialsInteraction(
            override val document: AuthenticationDocument,
            override val authentication: AuthenticationDocument.Authentication,
            val expiredCredentials: AuthenticationCredentials?
        ) : AuthenticationInteraction()

        /** An access token, got by signing in on the authentication's `authenticate` link. */
        data class TokenInteraction(
            override val document: AuthenticationDocument,
            override val authentication: AuthenticationDocument.Authentication
        ) : AuthenticationInteraction()
    }

    class Result(val credentials: AuthenticationCredentials)

    private val result = CompletableDeferred<Try<Result, HttpException>>()
    private var context: Context? = null
    private var interaction: AuthenticationInteraction? = null

    /** Waits for the user's login; a cancelled login or one that can't be asked for fails. */
    suspend fun execute(context: Context): Try<Result, HttpException> {
        val refused = HttpException(HttpException.Kind.Unauthorized)
        if (!allowUserInteraction) return Try.failure(refused)
        val authentication = CantookDatabase.getInstance(context).authenticationDao().getAll().first()
            .firstOrNull { it.id == authenticationId } ?: return Try.failure(refused)
        val document = authentication.fetchDocument(context).getOrElse { return Try.failure(it) }
        val supported = document.getAuthentication(authentication.type) ?: return Try.failure(refused)
        val interaction = if (supported.type == BASIC_AUTH_TYPE) {
            AuthenticationInteraction.CredentialsInteraction(document, supported, expiredCredentials)
        } else {
            AuthenticationInteraction.TokenInteraction(document, supported)
        }
        this.context = context.applicationContext
        this.interaction = interaction
        val flags = if (context is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(AuthenticationActivity.createIntent(context, this, interaction, flags))
        if (interaction is AuthenticationInteraction.TokenInteraction) retry()
        return result.await()
    }

    fun cancel() {
        result.complete(Try.failure(HttpException(HttpException.Kind.Cancelled)))
    }

    /** Opens the sign-in page of a token authentication (again). */
    fun retry() {
        val link = (interaction as? AuthenticationInteraction.TokenInteraction)?.authentication?.links?.firstWithRel("authenticate")
        ExternalLinkOpener.open(link?.href ?: return, context ?: return)
    }

    /** A null [login] cancels. */
    fun submitLogin(login: LoginFlow.LoginRequest?) {
        login ?: return cancel()
        val credentials = login.token?.let { AuthenticationCredentials.Token(it) }
            ?: AuthenticationCredentials.Basic(login.login, login.password)
        result.complete(Try.success(Result(credentials)))
    }

    companion object {
        const val BASIC_AUTH_TYPE = "http://opds-spec.org/auth/basic"
    }
}
