// Stand-in for Readium 2.x (org.readium.r2.shared.util.http): HttpException, a failed HTTP request by
// kind, with the error response's media type and body.
package org.readium.r2.shared.util.http

import androidx.annotation.StringRes
import java.net.ConnectException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import org.readium.r2.shared.R
import org.readium.r2.shared.UserException
import org.readium.r2.shared.util.mediatype.MediaType

class HttpException(
    val kind: Kind,
    val mediaType: MediaType? = null,
    val body: ByteArray? = null,
    cause: Throwable? = null
) : UserException(kind.userMessageId, cause) {

    enum class Kind(@param:StringRes val userMessageId: Int) {
        MalformedRequest(R.string.r2_shared_http_exception_malformed_request),
        MalformedResponse(R.string.r2_shared_http_exception_malformed_response),
        Timeout(R.string.r2_shared_http_exception_timeout),
        BadRequest(R.string.r2_shared_http_exception_bad_request),
        Unauthorized(R.string.r2_shared_http_exception_unauthorized),
        Forbidden(R.string.r2_shared_http_exception_forbidden),
        NotFound(R.string.r2_shared_http_exception_not_found),
        ClientError(R.string.r2_shared_http_exception_client_error),
        ServerError(R.string.r2_shared_http_exception_server_error),
        Offline(R.string.r2_shared_http_exception_offline),
        Cancelled(R.string.r2_shared_http_exception_cancelled),
        Other(R.string.r2_shared_http_exception_other);

        companion object {
            /** The kind of an error status; null below 400. */
            fun ofStatusCode(statusCode: Int): Kind? = when (statusCode) {
                400 -> BadRequest
                401 -> Unauthorized
                403 -> Forbidden
                404 -> NotFound
                499 -> Cancelled
                in 402..498 -> ClientError
                in 500..599 -> ServerError
                else -> if (statusCode >= 400) Other else null
            }
        }
    }

    override fun getLocalizedMessage(): String = "HTTP error: $kind" + (cause?.let { " ($it)" } ?: "")

    companion object {
        /** [e] itself when it is an [HttpException], else one of the kind it tells of, caused by [e]. */
        fun wrap(e: Throwable): HttpException = e as? HttpException ?: HttpException(
            when (e) {
                is MalformedURLException, is IllegalArgumentException -> Kind.MalformedRequest
                is CancellationException -> Kind.Cancelled
                is SocketTimeoutException -> Kind.Timeout
                is UnknownHostException, is ConnectException -> Kind.Offline
                else -> Kind.Other
            },
            cause = e
        )
    }
}
