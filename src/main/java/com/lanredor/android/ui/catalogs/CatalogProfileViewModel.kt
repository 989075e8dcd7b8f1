/*
 * ViewModel behind a catalog profile screen for one authentication document, publishing its
 * progress as a ProfileState LiveData. loadProfileData checks that the document has a matching
 * link and a stored authentication record, then fetches that link with an authenticated HTTP
 * client, ending in Browsing with the response text or in Failed. onClickDisconnect deletes the
 * stored credentials, asks the bookshelf to refresh and moves to LoggedOut. onClickRemove also
 * deletes the stored record and moves to Removed. The Factory is needed because the constructor
 * takes a Context and the document.
 */
package com.lanredor.android.ui.catalogs

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lanredor.android.bean.event.BookshelfRefreshEvent
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.ui.opds.OpdsFeedLoader
import com.lanredor.android.ui.opds.auth.AuthenticationCredentialsDao
import com.lanredor.android.ui.opds.auth.AuthenticationDocument
import com.lanredor.android.utils.json.JsonUtils
import com.lanredor.android.utils.opds.extensions.createHttpClient
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.readium.r2.shared.opds.ParseData
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.http.HttpException
import org.readium.r2.shared.util.http.HttpRequest
import org.readium.r2.shared.util.http.fetchString
import timber.log.Timber

class CatalogProfileViewModel(
    context: Context, private val document: AuthenticationDocument
) : ViewModel() {

    companion object Factory {

        /**
         * The returned factory holds the given context and document. It builds only
         * CatalogProfileViewModel, and a request for any other class throws
         * IllegalAccessException.
         */
        fun createViewModelFactory(context: Context, document: AuthenticationDocument): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                    if (modelClass.isAssignableFrom(CatalogProfileViewModel::class.java)) {
                        @Suppress("UNCHECKED_CAST") return CatalogProfileViewModel(context, document) as T
                    }
                    throw IllegalAccessException("Unknown ViewModel class")
                }
            }
        }

    }

    /**
     * Browsing carries the fetched response body as raw text, not parsed. The other states carry
     * no data.
     */
    sealed class ProfileState {
        object Loading : ProfileState()
        data class Browsing(
            val datasValue: String
        ) : ProfileState()

        object LoggedOut : ProfileState()
        object Removed : ProfileState()
        object Failed : ProfileState()
    }

    /**
     * Starting at Loading means observers see Loading before loadProfileData has been called.
     */
    private val state = MutableLiveData<ProfileState>(ProfileState.Loading)
    /**
     * Only loadFeed uses this loader. The profile fetch below uses its own HttpClient.
     */
    private val opdsClient = OpdsFeedLoader(context, true, null)

    /**
     * Delegates to the loader and returns its Try unchanged, so callers handle the HttpException
     * case themselves.
     */
    suspend fun loadFeed(url: String, authenticationId: String? = null): Try<ParseData, HttpException> {
        return opdsClient.load(url, authenticationId)
    }

    fun getState(): LiveData<ProfileState> {
        return state
    }

    fun loadProfileData(context: Context) {
        viewModelScope.launch {
            val link = document.firstLinkByMediaType()
            if (link == null) {
                state.value = ProfileState.Failed
                return@launch
            }
            state.postValue(ProfileState.Loading)
            try {
                val dao = CantookDatabase.getInstance(context).authenticationDao()
                val authentication = dao.getAuthenticationById(document.id)
                // The stored record serves only as an existence check. If there is no row for
                // document.id, the state becomes Failed and no request is sent.
                if (authentication == null) {
                    state.value = ProfileState.Failed
                    return@launch
                }
                // A new client is created on every load, with authentication enabled, and it
                // requests the href of the link found above.
                val httpClient = HttpClient.createHttpClient(
                    context = context,
                    authenticationNeeded = true
                )
                val request = HttpRequest(link.href)
                httpClient.fetchString(request)
                    .onSuccess {
                        state.value = ProfileState.Browsing(it)
                    }
                    .onFailure {
                        Timber.e(it)
                        state.value = ProfileState.Failed

                    }
            } catch (e: Exception) {
                Timber.e(e)
                state.value = ProfileState.Failed
            }
        }

    }

    /**
     * The refresh event is posted only after deleteCredentials has returned. The stored
     * authentication record is kept, unlike in onClickRemove.
     */
    fun onClickDisconnect(context: Context) {
        viewModelScope.launch {
            AuthenticationCredentialsDao(context).deleteCredentials(document.id)
            EventBus.getDefault().post(BookshelfRefreshEvent())
            state.value = ProfileState.LoggedOut
        }
    }

    fun onClickRemove(context: Context) {
        viewModelScope.launch {
            val credentialsDao = AuthenticationCredentialsDao(context)
            // Credentials are deleted before the lookup, so they are gone even when no record
            // exists. In that case the coroutine returns early and the state stays as it was.
            credentialsDao.deleteCredentials(document.id)
            val dao = CantookDatabase.getInstance(context).authenticationDao()
            val library = dao.getAuthenticationById(document.id)
            if (library == null) {
                return@launch
            }
            library.deleteSelf(context)
            state.value = ProfileState.Removed
        }
    }

}

/** This JSON text parsed as [T], or null when it doesn't parse. */
inline fun <reified T : Any> String.toModel(): T? = JsonUtils.fromJson<T>(this)
