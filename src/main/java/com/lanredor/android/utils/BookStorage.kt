package com.lanredor.android.utils

import android.content.Context
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.MPublication
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The local library the home screen lists. */
object BookStorage {
    suspend fun storeBook(book: MPublication, context: Context) {
        CantookDatabase.getInstance(context).publicationDao().insert(book)
    }

    /** Deletes [book]: its row with its contributors, collections and subjects, and its file. */
    suspend fun deleteBook(book: MPublication, context: Context) {
        val database = CantookDatabase.getInstance(context)
        database.contributorDao().deleteContributors(book.id)
        database.publicationCollectionDao().deleteCollections(book.id)
        database.publicationSubjectDao().deleteSubjects(book.id)
        database.publicationDao().delete(book)
        withContext(Dispatchers.IO) { File(book.href).delete() }
    }
}
