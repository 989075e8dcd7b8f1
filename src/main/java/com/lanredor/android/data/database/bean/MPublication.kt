package com.lanredor.android.data.database.bean

import android.content.Context
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.lanredor.android.utils.PublicationOpener
import org.readium.r2.shared.util.mediatype.MediaType
import java.io.Serializable
import java.util.Date

/**
 * A publication of the local library. [href] is where it is read from (its file, or its manifest
 * URL when only the manifest is kept); [source] the href of the OPDS entry it came from and [link]
 * the href it was acquired through. [type] is its media type as text (MediaType is not
 * Serializable). [expires] is the end of a loan.
 */
@Entity(tableName = "publications")
data class MPublication(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val identifier: String?,
    val title: String,
    val href: String,
    val type: String,
    val cover: String? = null,
    val source: String? = null,
    val link: String? = null,
    val version: PublicationVersion = PublicationVersion.PACKAGE,
    val sample: Boolean = false,
    var finished: Boolean = false,
    val progression: Float? = null,
    val creation: Date = Date(),
    val expires: Date? = null,
) : Serializable {

    val mediaType: MediaType
        get() = MediaType.parse(type) ?: MediaType.BINARY

    /** Only the manifest is kept, so the package can be downloaded. */
    val isDownloadable: Boolean
        get() = version == PublicationVersion.MANIFEST && link != null

    /** The package is kept and can be fetched again, so it can be dropped for the manifest. */
    val isOffloadable: Boolean
        get() = version == PublicationVersion.PACKAGE && link != null

    fun openTitle(context: Context): String =
        PublicationOpener.getInstance(context).getOpenButtonTitle(mediaType)
}
