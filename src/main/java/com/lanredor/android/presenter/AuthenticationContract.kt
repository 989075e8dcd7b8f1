/*
 * Declares how the authentication screen and its presenter talk. The presenter exposes stored
 * accounts as a Flow and runs shelf loading and deletion as suspend calls. Their outcomes come
 * back through view callbacks, not return values: showShelfFeed or onShelfError ends a shelf
 * request, and onAuthenticationDeleted or onDeleteError ends a delete.
 */
package com.lanredor.android.presenter

import android.content.Context
import base.common.android.mvp.view.BaseIView
import com.lanredor.android.data.database.bean.Authentication
import kotlinx.coroutines.flow.Flow
import org.readium.r2.shared.opds.ParseData
import org.readium.r2.shared.publication.Link

interface AuthenticationContract {
    interface AuthenticationView: BaseIView {
        fun showLoadingIndicator()

        fun hideLoading()

        /**
         * The feed may be null, and the presenter passes the account title as libraryName.
         */
        fun showShelfFeed(
            feed: ParseData?,
            shelfLink: Link,
            libraryName: String
        )

        fun onAuthenticationAdded()

        fun onAuthenticationSelected(authentication: Authentication)

        fun onAuthenticationDeleted(authentication: Authentication)

        fun onDeleteError()

        fun onShelfError()
    }

    interface AuthenticationPresenter {

        fun getAuthentications(context: Context): Flow<List<Authentication>>

        fun onAuthenticationSelected(context: Context, authentication: Authentication)

        suspend fun getBookShelfBooks(context: Context, authentication: Authentication)

        suspend fun deleteAuthentication(context: Context, authentication: Authentication)
    }
}
