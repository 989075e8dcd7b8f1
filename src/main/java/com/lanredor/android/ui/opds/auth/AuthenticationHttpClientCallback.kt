/*
 * Hooks into Readium's DefaultHttpClient to attach stored credentials to outgoing requests and to
 * recover from 401 responses that carry an OPDS authentication document. onStartRequest applies
 * credentials from a per-URL in-memory cache or, unless anonymous, from the DAO through the
 * identifier in the request extras. onRecoverRequest runs tryRecover, which either reuses stored
 * credentials or saves the document and runs an AuthenticationController for new ones. The cache
 * remembers the last credentials sent for each URL, so a repeated 401 with the same credentials
 * leads to reauthentication instead of resending them.
 */
package com.lanredor.android.ui.opds.auth

import android.content.Context
import com.lanredor.android.data.database.bean.Authentication
import com.lanredor.android.data.database.dao.AuthenticationDao
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.shared.util.http.HttpException
import org.readium.r2.shared.util.http.HttpRequest
import org.readium.r2.shared.util.http.HttpResponse
import org.readium.r2.shared.util.mediatype.MediaType
import timber.log.Timber

class AuthenticationHttpClientCallback(
  private val context: Context,
  private val allowUserInteraction: Boolean,
  private val authenticationDao: AuthenticationDao,
  private val authenticationCredentialsDao: AuthenticationCredentialsDao,
  private val catalogId: Int? = null,
  // Sends no stored credentials of its own accord, only those a 401 asks for.
  private val anonymous: Boolean = false,
) : DefaultHttpClient.Callback {

  /**
   * Keyed by request URL, this holds the credentials last applied or obtained for that URL;
   * onStartRequest reads it, and tryRecover reads, replaces and clears it.
   */
  private var credentialsCache: MutableMap<String, AuthenticationCredentials> = mutableMapOf()

  private fun updateCredentials(requestedUrl: HttpRequest, credentials: AuthenticationCredentials?) {
    if (credentials == null) {
      credentialsCache.remove(requestedUrl.url)
    } else {
      credentialsCache[requestedUrl.url] = credentials
    }
  }

  /**
   * Runs an AuthenticationController for the saved authentication row, passing the expired
   * credentials and whether the user may be prompted, and keeps only the credentials from its
   * result.
   */
  private suspend fun authenticate(authenticationId: Int, unauthorizedRequest: HttpRequest, expiredCredentials: AuthenticationCredentials?): Try<AuthenticationCredentials, HttpException> {
    return AuthenticationController(
      authenticationId,
      unauthorizedRequest,
      expiredCredentials,
      allowUserInteraction,
    )
      .execute(context)
      .map { it.credentials }
  }

  private suspend fun saveAuthentication(authenticationDocument: AuthenticationDocument): Int {
    // Updates the existing row when the document id is already known, otherwise inserts one. A
    // catalogId of -1 is stored as null.
    return authenticationDao.findAuthenticationId(authenticationDocument.id)?.also { authenticationId ->
      authenticationDao.updateAuthentication(authenticationDocument)
    }?.toInt() ?: (authenticationDao.insertAuthentication(Authentication(
      catalogId = catalogId?.takeIf { it != -1 },
      identifier = authenticationDocument.id,
      title = authenticationDocument.title,
      type = authenticationDocument.getAuthentication()?.type ?: "",
    ))).toInt()
  }

  /**
   * Fails with the original error unless it is a 401 whose media type is OPDS authentication or
   * OPDS2 and whose body parses as a document; a body that does not parse falls through to the
   * failure at the end.
   */
  private suspend fun tryRecover(request: HttpRequest, error: HttpException): Try<AuthenticationCredentials, HttpException> =
    when {
      error.kind != HttpException.Kind.Unauthorized -> Try.failure(error)
      error.mediaType?.matchesAny(MediaType.OPDS_AUTHENTICATION, MediaType.OPDS2) != true -> Try.failure(error)
      error.body == null -> Try.failure(error) // Without a document, we don't have the authenticationId to retry acquiring the authentication
      else -> AuthenticationDocument.fromBytes(error.body!!)?.let { authenticationDocument ->
        val lastCredentialsUsed: AuthenticationCredentials? = credentialsCache[request.url]
        var credentials = authenticationCredentialsDao.findCredentials(authenticationDocument.id)

        // Stored credentials equal to the ones that just got this 401 are treated as expired: the
        // cache entry is dropped and the flow goes on to reauthenticate.
        if (credentials != null && credentials == lastCredentialsUsed) {
          updateCredentials(request, null)
          credentials = null // Try reauthenticating
        }

        if (credentials != null) {
          // There's no need to interact with the user, so we directly succeed with the stored credentials.
          return updateCredentials(request, credentials)
            .let { Try.success(credentials) }
        } else {
          // Makes sure a database row exists for this document, because the controller needs its
          // id.
          val authenticationId = saveAuthentication(authenticationDocument)
          val reauthenticateResult: Try<AuthenticationCredentials, HttpException> = authenticate(authenticationId, request, lastCredentialsUsed)

          return reauthenticateResult
            .flatMap { newCredentials ->
              when (lastCredentialsUsed) {
                // The controller returned the same credentials that just failed, and retrying with
                // them would repeat the 401, so the original error is returned.
                newCredentials -> return Try.failure(error)
                else -> {
                  updateCredentials(request, newCredentials)
                  // Persisted under the document id, so later findCredentials lookups, such as
                  // those from onStartRequest, find the new credentials.
                  authenticationCredentialsDao.saveCredentials(newCredentials, authenticationDocument.id)
                  Try.success(newCredentials)
                }
              }
            }
            .mapFailure { throwable ->
              Timber.e(throwable) // Log the exception received, may be important
              // For example, a cancelled login shows up as the original 401 rather than as the
              // controller's error.
              error // But send back the original exception
            }
        }
      }
    } ?: Try.failure(error)

  /**
   * On success the retried request carries the recovered credentials; on failure the original
   * error passes through unchanged.
   */
  override suspend fun onRecoverRequest(request: HttpRequest, error: HttpException): Try<HttpRequest, HttpException> {
    return tryRecover(request, error)
      .map { credentials ->
        credentials.applyTo(request)
      }
  }

  override suspend fun onRequestFailed(request: HttpRequest, error: HttpException) {
    FirebaseCrashlytics.getInstance().log("AuthenticationHttpClientCallback.onRequestFailed(${request.method.name}, ${request.url}, ${error.localizedMessage})")
  }

  override suspend fun onResponseReceived(request: HttpRequest, response: HttpResponse) {
    super.onResponseReceived(request, response)
  }

  /**
   * The cache takes precedence over the extras identifier. With anonymous set, only cached
   * credentials are applied, and those come only from an earlier recovered 401. With no
   * credentials found, the request goes out unchanged.
   */
  override suspend fun onStartRequest(request: HttpRequest): Try<HttpRequest, HttpException> {
    FirebaseCrashlytics.getInstance().log("AuthenticationHttpClientCallback.onStartRequest(${request.method.name}, ${request.url})")

    // We find credentials from the cache or from the request extras
    val credentials: AuthenticationCredentials? = credentialsCache[request.url]
      ?: request.extras.getString(AUTHENTICATION_IDENTIFIER_KEY)?.takeUnless { anonymous }?.let {
        authenticationCredentialsDao.findCredentials(it)
      }

    return Try.success(credentials?.applyTo(request) ?: request)
  }

  companion object {
    /**
     * Extras key whose value is the authentication document id used to look up stored credentials.
     */
    const val AUTHENTICATION_IDENTIFIER_KEY = "authenticationIdentifier"
  }
}
