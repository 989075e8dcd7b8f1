package com.lanredor.android.utils

import android.content.Context
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.MPublication

/** The local library the home screen lists. */
object BookStorage {
    suspend fun storeBook(book: MPublication, context: Context) {
        CantookDatabase.getInstance(context).publicationDao().insert(book)
    }
}
