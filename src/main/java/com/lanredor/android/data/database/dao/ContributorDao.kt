/*
 * Contributors of one publication: a live list in insertion order, bulk insert, and removal of
 * them all.
 */
package com.lanredor.android.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.lanredor.android.data.database.bean.MContributor
import kotlinx.coroutines.flow.Flow

@Dao
interface ContributorDao {

    @Query("SELECT * FROM contributors WHERE publicationId = :publicationId ORDER BY id")
    fun getContributors(publicationId: Int): Flow<List<MContributor>>

    @Insert
    suspend fun insertContributors(contributors: List<MContributor>)

    /**
     * Calling this before insertContributors replaces a publication's contributors instead of
     * appending to them.
     */
    @Query("DELETE FROM contributors WHERE publicationId = :publicationId")
    suspend fun deleteContributors(publicationId: Int)
}
