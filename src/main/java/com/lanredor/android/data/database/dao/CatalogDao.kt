/*
 * Room access to catalog rows: a live, ordered list of them plus single-row writes.
 */
package com.lanredor.android.data.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.lanredor.android.data.database.bean.Catalog
import kotlinx.coroutines.flow.Flow

@Dao
interface CatalogDao {

    /** Catalogs with a position first, in that order, then the others as added. */
    @Query("SELECT * FROM catalogs ORDER BY position IS NULL, position, id")
    fun getAll(): Flow<List<Catalog>>

    @Insert
    suspend fun insert(catalog: Catalog): Long

    @Update
    suspend fun update(catalog: Catalog)

    @Delete
    suspend fun delete(catalog: Catalog)

    /**
     * Saves the media type found on first open without rewriting other columns; an unknown id
     * updates nothing.
     */
    @Query("UPDATE catalogs SET mediaType = :mediaType WHERE id = :id")
    suspend fun updateMediaType(id: Int, mediaType: String)
}
