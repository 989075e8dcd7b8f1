/*
 * Link row joining a publication to a subject; each pair appears once.
 */
package com.lanredor.android.data.database.bean

import androidx.room.Entity

@Entity(tableName = "publication_subjects", primaryKeys = ["publicationId", "subjectId"])
data class MPublicationSubject(
    val publicationId: Int,
    val subjectId: Int,
)
