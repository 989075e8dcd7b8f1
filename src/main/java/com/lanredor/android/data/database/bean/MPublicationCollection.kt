/*
 * Link row joining a publication to a collection; each pair can appear once.
 */
package com.lanredor.android.data.database.bean

import androidx.room.Entity

@Entity(tableName = "publication_collections", primaryKeys = ["publicationId", "collectionId"])
data class MPublicationCollection(
    val publicationId: Int,
    val collectionId: Int,
)
