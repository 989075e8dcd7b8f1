/*
 * Loads OPDS bookshelves and branded homepage feeds and publishes the results, using a StateFlow
 * of ShelfState for shelves and a LiveData list of ShelfBookItem for homepage feeds.
 * getBookShleftBooks watches the stored authentications and, for each one, calls
 * getBookShleftBookItem. That method fetches and saves the authentication document, picks its
 * shelf link and passes it to fetchShelfFeed, and every step overwrites the one shared stateFlow
 * value. getBrandingBooks runs each configured homepage link through getOPDSBooks, which adds each
 * non-empty feed to a shared list and posts it. The publication queries pass straight through to
 * the database DAO.
 */
package com.lanredor.android.ui.home

import android.app.Application
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.lanredor.android.bean.OPDSBookshelfModel
import com.lanredor.android.bean.config.BrandingConfig
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.MPublication
import com.lanredor.android.ui.opds.OpdsFeedLoader
import com.lanredor.android.ui.opds.auth.AuthenticationDocument
import com.lanredor.android.utils.BookImportUtilities
import com.lanredor.android.utils.BookStorage
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.util.http.HttpException
import org.readium.r2.shared.util.mediatype.MediaType
import timber.log.Timber

class HomeViewModel(
    application: Application
) : AndroidViewModel(application) {
    /**
     * Read once when the view model is built, so later config changes are not seen by
     * getBrandingBooks.
     */
    private val brandingConfig: BrandingConfig = BrandingConfig.get(application)
    private val database = CantookDatabase.getInstance(application)

    /**
     * One value serves all shelves, so each load replaces the previous one; because StateFlow
     * conflates, a slow collector may see only the latest shelf's state.
     */
    private val stateFlow =
        MutableStateFlow<ShelfState>(ShelfState.Idle)

    /**
     * Written only by getOPDSBooks via postValue, which can be called from any thread.
     */
    private val _booksLiveData = MutableLiveData<List<ShelfBookItem>>()
    val booksLiveData: LiveData<List<ShelfBookItem>> get() = _booksLiveData


/**
 * Nested in the view model; every state except Idle and Loading carries the OPDSBookshelfModel of
 * the shelf it concerns.
 */
sealed class ShelfState {
    object Idle : ShelfState()
    object Loading : ShelfState()
    data class OnGetBookShelfBookStart(val opdsBookshelfModel: OPDSBookshelfModel) : ShelfState()
    data class OnGetBookShelfForEmpty(val opdsBookshelfModel: OPDSBookshelfModel) : ShelfState()
    data class OnGetBookShelfForSignIn(val opdsBookshelfModel: OPDSBookshelfModel) : ShelfState()
    data class OnGetBookShelfBookSuccessed(val opdsBookshelfModel: OPDSBookshelfModel) : ShelfState()
    data class OnGetBookShelfBookFailed(val opdsBookshelfModel: OPDSBookshelfModel) : ShelfState()
}

    /**
     * The Throws annotation exposes the checked IOException to Java callers; the work is done by
     * BookStorage.
     */
    @Throws(IOException::class)
    suspend fun storeBook(context: Context, book: MPublication) {
        BookStorage.storeBook(book, context)
    }
    /**
     * Loads the shelf feed under the authentication document's id. On success the model keeps the
     * feed and the document; on failure the model has no feed and no document.
     */
    private suspend fun fetchShelfFeed(
        context: Context,
        link: Link,
        title: String,
        retryLink: Link,
        allowUserInteraction: Boolean,
        authenticationDocument: AuthenticationDocument?
    ) {
        val loader = OpdsFeedLoader(context, allowUserInteraction, null)
        val authenticationIdentifier = authenticationDocument?.id
        val result = loader.loadFeed(link, authenticationIdentifier)

        result
            .onSuccess { feed ->
                val model = OPDSBookshelfModel(
                    title = title,
                    moreLink = link,
                    parseData = feed,
                    retryLink = retryLink,
                    authenticationDocument = authenticationDocument
                )
                stateFlow.value = ShelfState.OnGetBookShelfBookSuccessed(model)
            }
            .onFailure { exception ->
                val model = OPDSBookshelfModel(
                    title = title,
                    moreLink = link,
                    parseData = null,
                    retryLink = retryLink
                )
                // Unauthorized becomes the sign-in state and is not logged; any other failure is
                // logged and reported as failed.
                if (exception.kind == HttpException.Kind.Unauthorized) {
                    stateFlow.value = ShelfState.OnGetBookShelfForSignIn(model)
                } else {
                    Timber.e(exception)
                    stateFlow.value = ShelfState.OnGetBookShelfBookFailed(model)
                }
            }
    }


    /**
     * Only asks BookImportUtilities for storage permission for the fragment, with user interaction
     * flag false.
     */
    fun checkSignIn(fragment: Fragment) {
        BookImportUtilities.getInstance(fragment.requireContext())
            .requestStoragePermission(fragment, false)
    }
    /**
     * Emits Start before any network work, then fetches the authentication document from
     * link.href. getOrThrow turns a failed fetch into an exception so the catch block below
     * handles it.
     */
    suspend fun getBookShleftBookItem(
        context: Context,
        link: Link,
        title: String,
        allowUserInteraction: Boolean
    ) {
        val model = OPDSBookshelfModel(
            title = title,
            moreLink = link,
            parseData = null,
            retryLink = link
        )
        stateFlow.value = ShelfState.OnGetBookShelfBookStart(model)

        try {

            val document = AuthenticationDocument.fetchAuthenticationDocument(context, link.href).getOrThrow()
            // The document is saved before the shelf link is checked, so it is stored even when
            // the shelf turns out empty.
            database.authenticationDao().insertDocument(document)

            // The bookshelf is the first OPDS 2 link with the shelf relation.
            val shelfLink = document.links.firstOrNull { candidate ->
                candidate.rels.contains("http://opds-spec.org/shelf") &&
                        candidate.mediaType.matches(MediaType.OPDS2)
            }

            // With no OPDS 2 shelf link the Empty state still carries the saved document.
            if (shelfLink == null) {
                stateFlow.value = ShelfState.OnGetBookShelfForEmpty(
                    model.copy(
                        title = title,
                        authenticationDocument = document
                    )
                )
                return
            }

            // retryLink stays the authentication link, so a retry reruns the whole sequence and
            // not just the shelf feed.
            fetchShelfFeed(
                context = context,
                link = shelfLink,
                title = title,
                retryLink = link,
                allowUserInteraction = allowUserInteraction,
                authenticationDocument = document
            )

        } catch (e: Exception) {
            // Covers the document fetch, the insert and anything thrown from fetchShelfFeed; the
            // failed model has no document attached.
            Timber.e(e)
            stateFlow.value = ShelfState.OnGetBookShelfBookFailed(model)
        }
    }
    /**
     * Only registers an observer and returns. LiveData.observe must be called on the main thread,
     * and observation stops when viewLifecycleOwner is destroyed.
     */
    suspend fun getBookShleftBooks(
        context: Context,
        viewLifecycleOwner: LifecycleOwner
    ) {
        database.authenticationDao().getAll()
            .asLiveData().observe(
                viewLifecycleOwner,
                Observer { authentications ->
                    // Load the bookshelf of every stored authentication whenever the list changes.
                    viewModelScope.launch {
                        // Shelves load one after another, so for authentications A and B the state
                        // goes Start(A), a result for A, Start(B), a result for B.
                        authentications.forEach { authentication ->
                            getBookShleftBookItem(
                                context = context,
                                link = Link(authentication.identifier),
                                title = authentication.title,
                                allowUserInteraction = false
                            )
                        }
                    }
                }
            )
    }

    /**
     * bookList is created fresh on each call and shared by all links. For links L1 with books, L2
     * empty and L3 with books, the posts are [L1] and then [L1, L3].
     */
    suspend fun getBrandingBooks(context: Context) {
        val bookList = ArrayList<ShelfBookItem>()
        if (!brandingConfig.features.homepage.enabled) {
            return
        }
        val links = brandingConfig.features.homepage.links
        links.forEach { link ->
            getOPDSBooks(context, link, bookList)
        }
    }


    val state: StateFlow<ShelfState>
        get() = stateFlow.asStateFlow()

    fun getPublicationsBefore(endTime: Long): Flow<List<MPublication>> =
        database.publicationDao().publicationsBefore(endTime)

    private suspend fun getOPDSBooks(
        context: Context,
        link: Link,
        bookList: MutableList<ShelfBookItem>
    ) {
        // No user interaction and no authentication id are passed, so homepage feeds load
        // anonymously.
        val result = OpdsFeedLoader(
            context,
            false,
            null
        ).loadFeed(link)
        // A failed link is only logged, so it just leaves no entry in the list.
        result
            .onSuccess { parseData ->
                    val bookModule = OPDSBookshelfModel(
                        title = link.title ?: "",
                        moreLink = link,
                        parseData = parseData,
                        retryLink = link
                    )
                    // Feeds with null or empty publications are skipped and trigger no post.
                    if ( !bookModule.publications.isNullOrEmpty() )
                    {
                        bookList.add(
                            ShelfBookItem(
                                ShelfBookItem.ShelfBookStatus.SUCCESS,
                                bookModule
                            )
                        )
                        _booksLiveData.postValue(bookList)
                }
            }
            .onFailure { exception ->
                Timber.e(exception)
            }
    }

    /**
     * The current time is read once, at the call, so the returned Flow keeps that cutoff for as
     * long as it is collected.
     */
    fun getCurrentBooks(): Flow<List<MPublication>> =
        database.publicationDao().currentPublications(System.currentTimeMillis())

    fun getAllBooks(): Flow<List<MPublication>> =
        database.publicationDao().allPublications()




}
