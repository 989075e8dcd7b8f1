package com.lanredor.android.utils.opds.extensions

import android.content.Context
import com.lanredor.android.bean.DownloadInfo
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.ui.opds.auth.AuthenticationCredentialsDao
import com.lanredor.android.ui.opds.auth.AuthenticationHttpClientCallback
import com.lanredor.android.utils.IoUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.http.HttpException
import org.readium.r2.shared.util.http.HttpRequest
import org.readium.r2.shared.util.http.HttpResponse
import org.readium.r2.shared.util.mediatype.MediaType
import timber.log.Timber

/**
 * The app's one HTTP client factory. An authenticated client (the default) carries an
 * AuthenticationHttpClientCallback, which puts stored credentials on requests and answers a 401
 * carrying an authentication document; an anonymous one sends requests as they are, but its
 * callback still records the account a 401 asks for, with [catalogId].
 * [adobeDRMRequired] also accepts ACS fulfillment documents; without [useCache] the answer is asked
 * fresh from the server; [enableLogger] logs every request and its outcome.
 */
fun HttpClient.Companion.createClient(
    context: Context,
    allowUserInteraction: Boolean = false,
    enableLogger: Boolean = false,
    adobeDRMRequired: Boolean = false,
    authenticationNeeded: Boolean = true,
    anonymous: Boolean = false,
    catalogId: Int? = null,
    useCache: Boolean = true
): DefaultHttpClient {
    val headers = mutableMapOf<String, String>()
    if (adobeDRMRequired) headers["Accept"] = "${MediaType.ACSM}, */*"
    if (!useCache) headers["Cache-Control"] = "no-cache"
    val authentication = if (authenticationNeeded) {
        val appContext = context.applicationContext
        AuthenticationHttpClientCallback(
            appContext,
            allowUserInteraction,
            CantookDatabase.getInstance(appContext).authenticationDao(),
            AuthenticationCredentialsDao(appContext),
            catalogId,
            anonymous
        )
    } else null
    val callback = if (enableLogger) LoggingCallback(authentication) else authentication
    return DefaultHttpClient(additionalHeaders = headers, callback = callback)
}

fun HttpClient.Companion.createHttpClient(
    context: Context,
    authenticationNeeded: Boolean = true,
    anonymous: Boolean = false,
    catalogId: Int? = null
): DefaultHttpClient =
    createClient(context, authenticationNeeded = authenticationNeeded, anonymous = anonymous, catalogId = catalogId)

fun HttpClient.Companion.createDefault(context: Context, allowUserInteraction: Boolean = false): DefaultHttpClient =
    createClient(context, allowUserInteraction)

fun HttpClient.Companion.newHttpClient(context: Context, allowUserInteraction: Boolean = false): DefaultHttpClient =
    createClient(context, allowUserInteraction)

operator fun HttpClient.Companion.invoke(context: Context, useCache: Boolean = true): HttpClient =
    createClient(context, useCache = useCache)

/** Logs each request and its outcome, handing every step on to [next]. */
private class LoggingCallback(private val next: DefaultHttpClient.Callback?) : DefaultHttpClient.Callback {

    override suspend fun onStartRequest(request: HttpRequest): Try<HttpRequest, HttpException> {
        Timber.d("HTTP %s %s", request.method, request.url)
        return next?.onStartRequest(request) ?: Try.success(request)
    }

    override suspend fun onRecoverRequest(request: HttpRequest, error: HttpException): Try<HttpRequest, HttpException> =
        next?.onRecoverRequest(request, error) ?: Try.failure(error)

    override suspend fun onResponseReceived(request: HttpRequest, response: HttpResponse) {
        Timber.d("HTTP %d %s", response.statusCode, response.url)
        next?.onResponseReceived(request, response)
    }

    override suspend fun onRequestFailed(request: HttpRequest, error: HttpException) {
        Timber.e(error, "HTTP %s %s failed", request.method, request.url)
        next?.onRequestFailed(request, error)
    }
}

/**
 * Streams [request] into [file] (its parent folders made) as the bytes arrive, telling [onProgress]
 * the share of the response's length read; gives the response with the file.
 */
suspend fun HttpClient.downloadTo(
    context: Context,
    request: HttpRequest,
    file: File,
    onProgress: ((Double) -> Unit)? = null
): Try<DownloadedResponse, HttpException> =
    stream(request).flatMap { response ->
        try {
            val length = response.response.contentLength?.takeIf { it > 0 }
            val copied = withContext(Dispatchers.IO) {
                file.parentFile?.mkdirs()
                response.body.use { body ->
                    file.outputStream().use { out ->
                        IoUtils.copyWithProgress(body, out, object : IoUtils.ProgressMonitor {
                            override fun onProgress(progress: Int) {
                                length?.let { onProgress?.invoke(progress.toDouble() / it) }
                            }

                            override fun shouldContinue() = isActive
                        })
                    }
                }
            }
            if (copied) Try.success(DownloadedResponse(response.response, file))
            else Try.failure(HttpException(HttpException.Kind.Cancelled))
        } catch (e: Exception) {
            Try.failure(HttpException.wrap(e))
        }
    }

suspend fun DefaultHttpClient.downloadToFile(
    context: Context,
    request: HttpRequest,
    file: File
): Try<DownloadedResponse, HttpException> = downloadTo(context, request, file)

/**
 * Downloads [downloadInfo]'s URL into its file path as the bytes arrive, telling its listener of
 * the start, the progress (the share of the response's length read, then 1.0) and the outcome.
 */
suspend fun HttpClient.download(context: Context, downloadInfo: DownloadInfo) {
    val listener = downloadInfo.progressListener
    listener?.onDownloadStart(downloadInfo)
    downloadTo(context, HttpRequest(downloadInfo.downloadUrl), File(downloadInfo.filePath)) {
        listener?.onDownloadProgress(downloadInfo, it)
    }
        .onSuccess {
            listener?.onDownloadProgress(downloadInfo, 1.0)
            listener?.onDownloadSuccess(downloadInfo)
        }
        .onFailure {
            if (it.kind == HttpException.Kind.Cancelled) listener?.onDownloadCancel(downloadInfo)
            else listener?.onDownloadFailed(downloadInfo, it)
        }
}
