package com.lanredor.android.data.database.bean

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A user's collection of publications; [pinyin] is its sort key ("#" first, "@" last). */
@Entity(tableName = "collections")
data class MCollection(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String,
    val pinyin: String? = null,
)
