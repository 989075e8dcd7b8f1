/*
 * Room data access for subjects and for the links between publications and subjects. getSubjects
 * joins the link table to emit one publication's subjects sorted by name. subjectId looks a
 * subject up by name and stores it when none exists. saveSubjects replaces a publication's links
 * by deleting them all and then inserting the new list. Each of those last two runs inside a
 * single transaction, so other writers never see a half-finished change.
 */
package com.lanredor.android.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.lanredor.android.data.database.bean.MPublicationSubject
import com.lanredor.android.data.database.bean.MSubject
import kotlinx.coroutines.flow.Flow

@Dao
abstract class PublicationSubjectDao {

    @Query("SELECT * FROM subjects ORDER BY name")
    abstract fun getAllSubjects(): Flow<List<MSubject>>

    @Query(
        "SELECT subjects.* FROM subjects JOIN publication_subjects ON subjects.id = subjectId " +
            "WHERE publicationId = :publicationId ORDER BY name"
    )
    abstract fun getSubjects(publicationId: Int): Flow<List<MSubject>>

    @Query("DELETE FROM publication_subjects WHERE publicationId = :publicationId")
    abstract suspend fun deleteSubjects(publicationId: Int)

    @Query("SELECT id FROM subjects WHERE name = :name LIMIT 1")
    abstract suspend fun findSubjectId(name: String): Int?

    @Insert
    abstract suspend fun insertSubject(subject: MSubject): Long

    /** The id of the subject named [name], stored first when there is none. */
    @Transaction
    open suspend fun subjectId(name: String): Int = findSubjectId(name) ?: insertSubject(MSubject(name = name)).toInt()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertSubjects(subjects: List<MPublicationSubject>)

    /** The publication ends up with exactly [subjects]. */
    @Transaction
    open suspend fun saveSubjects(publicationId: Int, subjects: List<MPublicationSubject>) {
        // Deleting first drops any link that is not in the new list. With an empty list, the
        // publication is left with no subjects at all.
        deleteSubjects(publicationId)
        insertSubjects(subjects)
    }
}
