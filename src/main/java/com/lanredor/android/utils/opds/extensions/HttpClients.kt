package com.lanredor.android.utils.opds.extensions

import android.content.Context
import com.lanredor.android.bean.DownloadInfo
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.ui.opds.auth.AuthenticationCredentialsDao
import com.lanredor.android.ui.opds.auth.AuthenticationHttpClientCallback
import java.io.File
import kotlinx.coroutines.Dispatchers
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
 * carrying an authentication document; an anonymous one sends requests as they are.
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
    val authentication = if (authenticationNeeded && !anonymous) {
        val appContext = context.applicationContext
        AuthenticationHttpClientCallback(
            appContext,
            allowUserInteraction,
            CantookDatabase.getInstance(appContext).authenticationDao(),
            AuthenticationCredentialsDao(appContext),
            catalogId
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

/** Fetches [request] into [file] (its parent folders made), giving the response with the file. */
suspend fun HttpClient.downloadTo(
    context: Context,
    request: HttpRequest,
    file: File
): Try<DownloadedResponse, HttpException> =
    fetch(request).flatMap { response ->
        try {
            withContext(Dispatchers.IO) {
                file.parentFile?.mkdirs()
                file.writeBytes(response.body)
            }
            Try.success(DownloadedResponse(response.response, file))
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
 * Downloads [downloadInfo]'s URL into its file path, telling its listener of the start, the
 * progress (1.0 once written) and the outcome.
 */
suspend fun HttpClient.download(context: Context, downloadInfo: DownloadInfo) {
    val listener = downloadInfo.progressListener
    listener?.onDownloadStart(downloadInfo)
    downloadTo(context, HttpRequest(downloadInfo.downloadUrl), File(downloadInfo.filePath))
        .onSuccess {
            listener?.onDownloadProgress(downloadInfo, 1.0)
            listener?.onDownloadSuccess(downloadInfo)
        }
        .onFailure {
            if (it.kind == HttpException.Kind.Cancelled) listener?.onDownloadCancel(downloadInfo)
            else listener?.onDownloadFailed(downloadInfo, it)
        }
}
