/*
 * Loads OPDS feeds and sends wishlist add and remove requests for a screen. Feed loading is a pair
 * of suspend calls that return the loader's Try result straight to the caller and leave the view
 * state alone. The wishlist calls launch a coroutine, send a PUT or DELETE to the given URL over a
 * fresh logging HttpClient, and publish the outcome to a StateFlow that the screen observes. The
 * state starts as Idle, and because the mutable flow is private, only those two wishlist
 * coroutines change it.
 */
package com.lanredor.android.ui.opds

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanredor.android.utils.opds.extensions.createClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.readium.r2.shared.opds.ParseData
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.opds.authenticate
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.http.HttpException
import org.readium.r2.shared.util.http.HttpRequest
import timber.log.Timber

class OpdsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Private so that writes happen only inside this class; readers get the read-only state below.
     */
    private val mutableState = MutableStateFlow<OpdsViewState>(OpdsViewState.Idle)

    val state: StateFlow<OpdsViewState>
        get() = mutableState.asStateFlow()

    /**
     * One loader, built once with the application, that parseFeed and parseLink share.
     */
    private val feedParser = OpdsFeedLoader(application, true, null)

    fun addToWishlist(
        context: Context,
        url: String
    ) {
        // Runs in viewModelScope, so clearing the view model cancels a pending request, and its
        // outcome is never published.
        viewModelScope.launch {
            val httpClient =
                HttpClient.createClient(
                    context = context,
                    enableLogger = true
                )

            val request = HttpRequest(
                url = url,
                method = HttpRequest.Method.PUT
            )

            httpClient.fetch(request)
                .onFailure {
                    // The error goes to Timber.e before the failure state is published.
                    Timber.e(it)
                    mutableState.value = OpdsViewState.AddFailure(it)
                }
                .onSuccess {
                    // AddSuccess is a single object, so a second success in a row sets an equal
                    // value and StateFlow collectors see no new emission.
                    mutableState.value = OpdsViewState.AddSuccess
                }
        }
    }

    suspend fun parseFeed(
        url: String,
        authenticationIdentifier: String?
    ): Try<ParseData, HttpException> {
        return feedParser.load(url, authenticationIdentifier)
    }

    suspend fun parseLink(
        link: Link,
        authenticationIdentifier: String? = null
    ): Try<ParseData, HttpException> {
        val href = link.href
        // An explicit identifier wins; otherwise the link's authenticate href is used, and both
        // may be null.
        val identifier = authenticationIdentifier ?: link.properties.authenticate?.href
        return feedParser.load(href, identifier)
    }

    fun removeFromWishlist(
        context: Context,
        url: String
    ) {
        viewModelScope.launch {
            val httpClient =
                HttpClient.createClient(
                    context = context,
                    enableLogger = true
                )

            val request = HttpRequest(
                url = url,
                method = HttpRequest.Method.DELETE
            )

            httpClient.fetch(request)
                .onFailure {
                    Timber.e(it)
                    mutableState.value = OpdsViewState.RemoveFailure(it)
                }
                .onSuccess {
                    mutableState.value = OpdsViewState.RemoveSuccess
                }
        }
    }

    sealed class OpdsViewState {
        object Idle : OpdsViewState()

        data class OnParseDatasSuccessed(val parseData: ParseData?) : OpdsViewState()

        data class OnParseDatasFailed(val e: Exception?) : OpdsViewState()

        object AddSuccess : OpdsViewState()

        data class AddFailure(
            val exception: Exception
        ) : OpdsViewState()

        object RemoveSuccess : OpdsViewState()

        data class RemoveFailure(
            val exception: Exception
        ) : OpdsViewState()
    }
}
