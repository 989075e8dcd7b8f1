package com.lanredor.android.data.database

import androidx.room.TypeConverter
import java.util.Date

/** Dates are stored as milliseconds, so queries compare them with times such as currentTimeMillis. */
class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun toTimestamp(date: Date?): Long? = date?.time
}
