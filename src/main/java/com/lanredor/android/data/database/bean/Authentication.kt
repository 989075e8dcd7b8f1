package com.lanredor.android.data.database.bean

import android.content.Context
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.ui.opds.auth.AuthenticationCredentialsDao
import com.lanredor.android.ui.opds.auth.AuthenticationDocument
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.http.HttpException
import java.io.Serializable

/**
 * A library account: [identifier] is the id of its authentication document, which is also the
 * document's URL and the key of its stored credentials; [catalogId] the catalog it was met in.
 */
@Entity(tableName = "authentications")
data class Authentication(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val identifier: String,
    val title: String,
    val type: String,
    val catalogId: Int? = null,
    val permissions: Permissions = Permissions.DELETE,
) : Serializable {

    suspend fun isAuthenticated(context: Context): Boolean =
        AuthenticationCredentialsDao(context).findCredentials(identifier) != null

    suspend fun fetchDocument(context: Context): Try<AuthenticationDocument, HttpException> =
        AuthenticationDocument.fetchAuthenticationDocument(context, identifier)

    suspend fun deleteSelf(context: Context) {
        CantookDatabase.getInstance(context).authenticationDao().delete(this)
    }

    enum class Permissions(val canDelete: Boolean, val isReadonly: Boolean) {
        READONLY(false, true), DELETE(true, false);

        class Converter {
            /** Unknown or missing text gives DELETE. */
            @TypeConverter
            fun fromString(value: String?): Permissions =
                values().firstOrNull { it.name.equals(value, ignoreCase = true) } ?: DELETE

            @TypeConverter
            fun toString(value: Permissions): String = value.name
        }
    }
}
