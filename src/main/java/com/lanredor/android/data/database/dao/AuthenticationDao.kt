package com.lanredor.android.data.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.lanredor.android.data.database.bean.Authentication
import com.lanredor.android.ui.opds.auth.AuthenticationDocument
import kotlinx.coroutines.flow.Flow

/** Authentications are looked up by [Authentication.identifier], their document's id. */
@Dao
abstract class AuthenticationDao {

    @Query("SELECT * FROM authentications ORDER BY title")
    abstract fun getAll(): Flow<List<Authentication>>

    @Query("SELECT * FROM authentications WHERE identifier = :identifier LIMIT 1")
    abstract suspend fun getAuthenticationById(identifier: String): Authentication?

    @Query("SELECT id FROM authentications WHERE identifier = :identifier LIMIT 1")
    abstract suspend fun findAuthenticationId(identifier: String): Long?

    @Query("SELECT * FROM authentications WHERE catalogId = :catalogId LIMIT 1")
    abstract suspend fun findByCatalogId(catalogId: Int): Authentication?

    @Insert
    abstract suspend fun insertAuthentication(authentication: Authentication): Long

    // An unchanged title writes nothing: a write would make the home shelves, which reload on each change, load again.
    @Query("UPDATE authentications SET title = :title WHERE identifier = :identifier AND title IS NOT :title")
    abstract suspend fun updateTitle(identifier: String, title: String)

    @Delete
    abstract suspend fun delete(authentication: Authentication)

    suspend fun updateAuthentication(document: AuthenticationDocument) {
        updateTitle(document.id, document.title)
    }

    /** Updates the authentication of [document] or adds it; returns its row id. */
    suspend fun insertDocument(document: AuthenticationDocument): Long =
        findAuthenticationId(document.id)?.also { updateAuthentication(document) }
            ?: insertAuthentication(
                Authentication(
                    identifier = document.id,
                    title = document.title,
                    type = document.getAuthentication()?.type ?: "",
                )
            )
}
