/*
 * Subject row, referenced by id from the publication_subjects link rows.
 */
package com.lanredor.android.data.database.bean

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "subjects")
data class MSubject(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String,
)
