package com.lanredor.android.data.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.lanredor.android.data.database.bean.MPublication
import kotlinx.coroutines.flow.Flow

/** Times are milliseconds since the epoch, as the dates are stored. */
@Dao
interface PublicationDao {

    /** Loans that end before [endTime], soonest first. */
    @Query("SELECT * FROM publications WHERE expires IS NOT NULL AND expires < :endTime ORDER BY expires")
    fun publicationsBefore(endTime: Long): Flow<List<MPublication>>

    /** Publications without an end or whose loan still runs at [time], latest added first. */
    @Query("SELECT * FROM publications WHERE expires IS NULL OR expires >= :time ORDER BY creation DESC")
    fun currentPublications(time: Long): Flow<List<MPublication>>

    @Query("SELECT * FROM publications ORDER BY creation DESC")
    fun allPublications(): Flow<List<MPublication>>

    @Query("SELECT EXISTS(SELECT 1 FROM publications WHERE identifier = :identifier)")
    suspend fun existsByIdentifier(identifier: String): Boolean

    /** Publications read from, imported from or acquired through [href]. */
    @Query("SELECT * FROM publications WHERE href = :href OR source = :href OR link = :href")
    suspend fun findPublicationsByHref(href: String): List<MPublication>

    @Query("SELECT * FROM publications WHERE source = :source")
    suspend fun findBySource(source: String): List<MPublication>

    @Query("SELECT * FROM publications WHERE link = :link")
    suspend fun findByLink(link: String): List<MPublication>

    @Query("SELECT progression FROM publications WHERE id = :id")
    suspend fun getProgression(id: Int): Float?

    @Query("UPDATE publications SET finished = :finished WHERE id = :id")
    suspend fun updateFinished(id: Int, finished: Boolean)

    @Insert
    suspend fun insert(publication: MPublication): Long

    @Update
    suspend fun update(publication: MPublication)

    @Delete
    suspend fun delete(publication: MPublication)
}
