package com.lanredor.android.data.database.bean

import android.content.Context
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.ui.opds.auth.AuthenticationDocument
import org.readium.r2.shared.util.mediatype.MediaType
import java.util.Date

/**
 * A catalog the user keeps. [mediaType] is the type its href answered with, stored after the first
 * open; empty or null until then. [icon] is the image URL a catalog registry gives.
 */
@Entity(tableName = "catalogs")
data class Catalog(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val created: Date?,
    var updated: Date?,
    var name: String,
    var href: String,
    val mediaType: String?,
    val description: String?,
    val position: Int?,
    val permissions: Permissions?,
    val icon: String?,
) {
    /** The document of the catalog's stored authentication, kept once fetched. */
    @Ignore
    private var document: AuthenticationDocument? = null

    val catalogType: Type?
        get() = mediaType?.let { Type.fromMediaType(it) }

    /**
     * The document of the authentication stored for this catalog; null when there is none or the
     * fetch fails.
     */
    suspend fun authenticationDocument(context: Context): AuthenticationDocument? {
        document?.let { return it }
        val authentication = CantookDatabase.getInstance(context).authenticationDao().findByCatalogId(id)
            ?: return null
        return authentication.fetchDocument(context).getOrNull()?.also { document = it }
    }

    enum class Type {
        HTML, OPDS1, OPDS2;

        companion object {
            fun fromMediaType(mediaType: String): Type? {
                val type = MediaType.parse(mediaType) ?: return null
                return when {
                    type.matches(MediaType.OPDS2) -> OPDS2
                    type.matches(MediaType.OPDS1) -> OPDS1
                    type.matches(MediaType.HTML) -> HTML
                    else -> null
                }
            }
        }
    }

    enum class Permissions {
        READONLY, WRITE;

        class Converter {
            /** Unknown or missing text gives WRITE. */
            @TypeConverter
            fun fromString(value: String?): Permissions =
                values().firstOrNull { it.name.equals(value, ignoreCase = true) } ?: WRITE

            @TypeConverter
            fun toString(value: Permissions?): String? = value?.name
        }
    }
}
