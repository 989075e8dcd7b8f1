// Stand-in for Readium 2.x (org.readium.r2.shared.util.http): HttpClient, its requests and responses,
// and the fetch helpers decoding a body.
package org.readium.r2.shared.util.http

import android.os.Bundle
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.mediatype.MediaType

interface HttpClient {

    /** Performs [request] and reads the whole body of its response. */
    suspend fun fetch(request: HttpRequest): Try<HttpFetchResponse, HttpException>

    /** Empty, for the app's factories. */
    companion object
}

/** The body decoded as UTF-8 text. */
suspend fun HttpClient.fetchString(request: HttpRequest): Try<String, HttpException> =
    fetchWithDecoder(request) { String(it.body, Charsets.UTF_8) }

/** The response decoded by [decoder]; an exception it throws gives a [HttpException.Kind.MalformedResponse] failure. */
suspend fun <T> HttpClient.fetchWithDecoder(request: HttpRequest, decoder: (HttpFetchResponse) -> T): Try<T, HttpException> =
    fetch(request).flatMap {
        try {
            Try.success(decoder(it))
        } catch (e: Exception) {
            Try.failure(HttpException(HttpException.Kind.MalformedResponse, cause = e))
        }
    }

data class HttpRequest(
    val url: String,
    val method: Method = Method.GET,
    val headers: Map<String, String> = mapOf(),
    /** Sent with a PUT or POST. */
    val body: ByteArray? = null,
    /** Data for the client's callback, not sent. */
    val extras: Bundle = Bundle()
) {
    enum class Method { GET, POST, PUT, DELETE }
}

class HttpResponse(
    val request: HttpRequest,
    /** The URL answered, after redirects. */
    val url: String,
    val statusCode: Int,
    val headers: Map<String, List<String>>,
    /** From the Content-Type header, else [MediaType.BINARY]. */
    val mediaType: MediaType
)

class HttpFetchResponse(val response: HttpResponse, val body: ByteArray)
