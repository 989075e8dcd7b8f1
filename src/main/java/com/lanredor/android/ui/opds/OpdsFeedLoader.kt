package com.lanredor.android.ui.opds

import android.content.Context
import com.lanredor.android.ui.opds.auth.AuthenticationHttpClientCallback
import com.lanredor.android.utils.opds.extensions.createClient
import java.net.URL
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.readium.r2.opds.OPDS1Parser
import org.readium.r2.opds.OPDS2Parser
import org.readium.r2.shared.opds.ParseData
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.http.HttpException
import org.readium.r2.shared.util.http.HttpRequest
import org.readium.r2.shared.util.http.fetchWithDecoder

/**
 * Fetches OPDS feeds through an authenticated client and parses them as OPDS 1 or 2 by the
 * response's media type. [allowUserInteraction] lets the client ask the user to sign in.
 */
class OpdsFeedLoader(
    context: Context,
    allowUserInteraction: Boolean,
    catalogId: Int?
) {
    private val httpClient: HttpClient = HttpClient.createClient(
        context,
        allowUserInteraction = allowUserInteraction,
        catalogId = catalogId
    )

    /**
     * The identifier goes into the request's extras, where the authentication callback looks up
     * the credentials stored under it. A load whose caller was cancelled meanwhile ends the caller
     * too, instead of coming back as a Cancelled failure that the caller would show.
     */
    suspend fun load(url: String, authenticationIdentifier: String?): Try<ParseData, HttpException> {
        val request = HttpRequest(url)
        authenticationIdentifier?.let {
            request.extras.putString(AuthenticationHttpClientCallback.AUTHENTICATION_IDENTIFIER_KEY, it)
        }
        return httpClient.fetchWithDecoder(request) {
            val feedUrl = URL(it.response.url)
            when (OpdsViewType.fromMediaType(it.response.mediaType)) {
                OpdsViewType.V1 -> OPDS1Parser.parse(it.body, feedUrl)
                OpdsViewType.V2 -> OPDS2Parser.parse(it.body, feedUrl)
            }
        }.also { currentCoroutineContext().ensureActive() }
    }

    suspend fun loadFeed(link: Link, authenticationIdentifier: String? = null): Try<ParseData, HttpException> =
        load(link.href, authenticationIdentifier)
}
