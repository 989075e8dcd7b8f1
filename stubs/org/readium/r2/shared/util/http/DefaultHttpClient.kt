// Stand-in for Readium 2.x (org.readium.r2.shared.util.http): DefaultHttpClient, an HttpClient over
// HttpURLConnection running its Callback around each request.
package org.readium.r2.shared.util.http

import java.io.FilterInputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.mediatype.MediaType

class DefaultHttpClient(
    private val userAgent: String? = null,
    private val additionalHeaders: Map<String, String> = mapOf(),
    private val connectTimeout: Duration? = null,
    private val readTimeout: Duration? = null,
    var callback: Callback? = null
) : HttpClient {

    interface Callback {

        /** Called first; the request it gives is the one sent, a failure ends the fetch. */
        suspend fun onStartRequest(request: HttpRequest): Try<HttpRequest, HttpException> = Try.success(request)

        /** Called on a failure (not a cancellation); a request it gives is fetched again, through the whole cycle. */
        suspend fun onRecoverRequest(request: HttpRequest, error: HttpException): Try<HttpRequest, HttpException> =
            Try.failure(error)

        suspend fun onResponseReceived(request: HttpRequest, response: HttpResponse) {}

        suspend fun onRequestFailed(request: HttpRequest, error: HttpException) {}
    }

    override suspend fun stream(request: HttpRequest): Try<HttpStreamResponse, HttpException> {
        val callback = callback
        val result = (callback?.onStartRequest(request) ?: Try.success(request)).flatMap { send(it) }
        val error = result.exceptionOrNull()
        if (callback != null && error != null && error.kind != HttpException.Kind.Cancelled) {
            val retry = callback.onRecoverRequest(request, error)
            if (retry.isSuccess) return stream(retry.getOrThrow())
        }
        if (callback != null) {
            result.onSuccess { callback.onResponseReceived(request, it.response) }
                .onFailure { callback.onRequestFailed(request, it) }
        }
        return result
    }

    /**
     * Sends [request]; a status of 400 or more is a failure carrying the error body and its media type.
     * The connection stays open for the body, which closes it.
     */
    private suspend fun send(request: HttpRequest): Try<HttpStreamResponse, HttpException> = try {
        withContext(Dispatchers.IO) {
            val connection = URL(request.url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = request.method.name
                // Only the client's own timeouts are applied here, because this stub's HttpRequest
                // carries none, whereas Readium's request can set connect and read timeouts that
                // override the client's.
                connectTimeout?.let { connection.connectTimeout = it.inWholeMilliseconds.toInt() }
                readTimeout?.let { connection.readTimeout = it.inWholeMilliseconds.toInt() }
                userAgent?.let { connection.setRequestProperty("User-Agent", it) }
                (additionalHeaders + request.headers).forEach { (key, value) -> connection.setRequestProperty(key, value) }
                request.body?.let { body ->
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body) }
                }
                val status = connection.responseCode
                val mediaType = MediaType.parse(connection.contentType) ?: MediaType.BINARY
                if (status >= 400) {
                    val body = connection.errorStream?.use { it.readBytes() }
                    connection.disconnect()
                    Try.failure(HttpException(HttpException.Kind.ofStatusCode(status)!!, mediaType, body))
                } else {
                    val body = object : FilterInputStream(connection.inputStream) {
                        override fun close() {
                            try { super.close() } finally { connection.disconnect() }
                        }
                    }
                    val headers = connection.headerFields.filterKeys { it != null }
                    val response = HttpResponse(request, connection.url.toString(), status, headers, mediaType)
                    Try.success(HttpStreamResponse(response, body))
                }
            } catch (e: Exception) {
                connection.disconnect()
                throw e
            }
        }
    } catch (e: Exception) {
        Try.failure(HttpException.wrap(e))
    }
}
