// Stand-in for Readium 2.x (org.readium.r2.shared.util.http): HttpClient, its requests and responses,
// streaming or fetching a body, and the fetch helpers decoding it.
package org.readium.r2.shared.util.http

import android.os.Bundle
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.mediatype.MediaType

interface HttpClient {

    /** Performs [request], giving the body of its response as a stream for the caller to read and close. */
    suspend fun stream(request: HttpRequest): Try<HttpStreamResponse, HttpException>

    /** Performs [request] and reads the whole body of its response. */
    suspend fun fetch(request: HttpRequest): Try<HttpFetchResponse, HttpException> =
        stream(request).flatMap { streamed ->
            try {
                Try.success(HttpFetchResponse(streamed.response, withContext(Dispatchers.IO) { streamed.body.use { it.readBytes() } }))
            } catch (e: Exception) {
                Try.failure(HttpException.wrap(e))
            }
        }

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
) {
    /** From the Content-Length header, null when the server doesn't tell it. */
    val contentLength: Long?
        get() = headers.entries.firstOrNull { it.key.equals("Content-Length", ignoreCase = true) }?.value?.firstOrNull()?.toLongOrNull()
}

class HttpFetchResponse(val response: HttpResponse, val body: ByteArray)

class HttpStreamResponse(val response: HttpResponse, val body: InputStream)
