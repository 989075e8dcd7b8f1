/*
 * A Pager with FeedPagingSource loads the feed at url as the first page. Each following page comes
 * from the previous feed's next link, and the pages are cached in the view model's scope. While
 * loading the first page, the source also stores that feed in firstFeed, which feed exposes once
 * it is set.
 */
package com.lanredor.android.ui.opds

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.cachedIn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import org.readium.r2.shared.opds.Feed
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.firstWithRel

/**
 * The publications of the feed at [url], page after page through the feeds' "next" links.
 */
class BooksViewModel(context: Context, private val url: String) : ViewModel() {

    private val loader = OpdsFeedLoader(context, true, null)
    private val firstFeed = MutableStateFlow<Feed?>(null)

    private val publications: Flow<PagingData<Publication>> =
        Pager(PagingConfig(pageSize = PAGE_SIZE)) { FeedPagingSource() }.flow.cachedIn(viewModelScope)

    fun publications(): Flow<PagingData<Publication>> = publications

    /** The first page's feed, once loaded. */
    fun feed(): Flow<Feed> = firstFeed.filterNotNull()

    private inner class FeedPagingSource : PagingSource<String, Publication>() {
        override suspend fun load(params: LoadParams<String>): LoadResult<String, Publication> {
            val pageUrl = params.key ?: url
            // A failed load becomes LoadResult.Error, which paging reports as an error state. A
            // successful result without a feed becomes an empty last page.
            return loader.load(pageUrl, null).map { it.feed }.getOrElse { return LoadResult.Error(it) }
                ?.let { feed ->
                    if (params.key == null) firstFeed.value = feed
                    LoadResult.Page(
                        data = feed.publications,
                        prevKey = null,
                        nextKey = feed.links.firstWithRel("next")?.href?.takeIf { it != pageUrl }
                    )
                } ?: LoadResult.Page(emptyList(), null, null)
        }

        // With no refresh key, a refresh starts again from url.
        override fun getRefreshKey(state: PagingState<String, Publication>): String? = null
    }

    class BooksViewModelFactory(private val context: Context, private val url: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T =
            BooksViewModel(context.applicationContext, url) as T
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
