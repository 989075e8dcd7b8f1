package com.lanredor.android.data.database.bean

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An author or other contributor of a publication; [pinyin] is its sort key ("#" first, "@" last). */
@Entity(tableName = "contributors")
data class MContributor(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val publicationId: Int,
    val name: String,
    val pinyin: String? = null,
)
