/*
 * Collections and their links to publications. The getters are Flows that emit again when the
 * tables change. collectionId turns a name into an id and creates the collection when it is
 * missing. replaceCollections sets all memberships of one publication in a single transaction.
 */
package com.lanredor.android.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.lanredor.android.data.database.bean.MCollection
import com.lanredor.android.data.database.bean.MPublicationCollection
import kotlinx.coroutines.flow.Flow

@Dao
abstract class PublicationCollectionDao {

    @Query("SELECT * FROM collections ORDER BY name")
    abstract fun getAllCollections(): Flow<List<MCollection>>

    /**
     * Gives each collection linked to the publication, sorted by name; a publication with no links
     * gives an empty list.
     */
    @Query(
        "SELECT collections.* FROM collections JOIN publication_collections ON collections.id = collectionId " +
            "WHERE publicationId = :publicationId ORDER BY name"
    )
    abstract fun getCollections(publicationId: Int): Flow<List<MCollection>>

    @Query("DELETE FROM publication_collections WHERE publicationId = :publicationId")
    abstract suspend fun deleteCollections(publicationId: Int)

    /**
     * SQLite's = is case-sensitive by default, so "Poetry" and "poetry" are two different
     * collections.
     */
    @Query("SELECT id FROM collections WHERE name = :name LIMIT 1")
    abstract suspend fun findCollectionId(name: String): Int?

    @Insert
    abstract suspend fun insertCollection(collection: MCollection): Long

    /** The id of the collection named [name], stored first when there is none. */
    @Transaction
    open suspend fun collectionId(name: String): Int = findCollectionId(name) ?: insertCollection(MCollection(name = name)).toInt()

    /**
     * REPLACE means a pair that is already stored overwrites the old row instead of failing the
     * whole batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertCollections(collections: List<MPublicationCollection>)

    /** The publication ends up in exactly [collections]. */
    @Transaction
    open suspend fun replaceCollections(publicationId: Int, collections: List<MPublicationCollection>) {
        // The delete comes first so that links missing from the new list disappear. Inside the
        // transaction, a failing insert also undoes this delete.
        deleteCollections(publicationId)
        insertCollections(collections)
    }
}
