/*
 * Drives the authentication screen. Accounts come straight from the database as a Flow, and a
 * shelf is found by fetching the account's authentication document and loading the feed behind its
 * shelf link. Deletion clears stored credentials before the account. The suspend operations catch
 * and log their own errors and report them only through the view, which they reach with ?. because
 * no view may be attached.
 */
package com.lanredor.android.presenter.impl

import android.content.Context
import app.logging.ErrorLogger
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.Authentication
import com.lanredor.android.presenter.AuthenticationContract
import com.lanredor.android.ui.opds.OpdsFeedLoader
import com.lanredor.android.ui.opds.auth.AuthenticationCredentialsDao
import com.lanredor.android.ui.opds.auth.AuthenticationDocument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.Flow
import mvp.android.arch.base.presenter.BasePresenter
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.util.mediatype.MediaType

class AuthenticationPresenterImpl: BasePresenter<AuthenticationContract.AuthenticationView>(),
    AuthenticationContract.AuthenticationPresenter, CoroutineScope by MainScope()
{
    override fun getAuthentications(context: Context): Flow<List<Authentication>> {
        return CantookDatabase.getInstance(context).authenticationDao().getAll()
    }

    override fun onAuthenticationSelected(context: Context, authentication: Authentication) {
    }

    /**
     * Exactly one branch runs, because a Result is either success or failure; success forwards the
     * parsed feed with its link and library name.
     */
    private suspend fun fetchShelfFeed(context: Context, shelfLink: Link, libraryName: String) {
        val result = OpdsFeedLoader(context, true, null)
            .loadFeed(shelfLink)
        if (result.isSuccess) {
            val shelfFeed = result.getOrThrow()

            view
                ?.showShelfFeed(shelfFeed, shelfLink, libraryName)
        }
        if (result.isFailure) {
            // A failed Result always carries its exception, so the !! holds here.
            result.exceptionOrNull()!!.let {
                ErrorLogger.logError(it)
            }
            view
                ?.onShelfError()
        }
    }

    override suspend fun getBookShelfBooks(context: Context, authentication: Authentication) {
        try {
            // getOrThrow turns a failed document fetch into an exception, which the catch below
            // logs and reports as onShelfError.
            val authenticationDocument = AuthenticationDocument.fetchAuthenticationDocument(
                context,
                authentication.identifier
            )
                .getOrThrow()
            // The first link with the OPDS shelf relation and an OPDS 2 media type is taken; if
            // none matches, the view gets onShelfError and nothing is logged.
            val shelfLink = authenticationDocument.links.firstOrNull {
                it.rels.contains("http://opds-spec.org/shelf") &&
                    it.mediaType.matches(MediaType.OPDS2)
            }

            shelfLink?.let {
                fetchShelfFeed(context, it, authentication.title)
            } ?: run { view?.onShelfError() }

        } catch (ex: Exception) {
            ErrorLogger.logError(ex)
            view?.onShelfError()
        }
    }

    override suspend fun deleteAuthentication(context: Context, authentication: Authentication) {
        try {
            // Credentials are removed by identifier, then the account; the view is told only after
            // delete returns without throwing.
            val dao = AuthenticationCredentialsDao(context)
            dao.deleteCredentials(authentication.identifier)
            // If this throws, the credentials are already deleted while the account remains, and
            // the view gets onDeleteError.
            authentication.deleteSelf(context)
            view?.onAuthenticationDeleted(authentication)
        } catch (ex: Exception) {
            ErrorLogger.logError(ex)
            view?.onDeleteError()
        }
    }
}
