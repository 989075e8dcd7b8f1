/*
 * Returns the DAOs' flows without collecting them, so callers collect them in their own scope;
 * toggleFinished is the only method that writes.
 */
package core.mvp.base.module.presenter

import android.content.Context
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.MCollection
import com.lanredor.android.data.database.bean.MPublication
import com.lanredor.android.data.database.bean.MSubject
import core.mvp.base.module.view.BookInfoView
import kotlinx.coroutines.flow.Flow
import mvp.android.arch.base.presenter.BasePresenter

/** The library's collections and subjects, all or one publication's, as flows of the database. */
class BookInfoPresenter : BasePresenter<BookInfoView>() {

    fun getAllCollections(context: Context): Flow<List<MCollection>> =
        CantookDatabase.getInstance(context).publicationCollectionDao().getAllCollections()

    fun getAllSubjects(context: Context): Flow<List<MSubject>> =
        CantookDatabase.getInstance(context).publicationSubjectDao().getAllSubjects()

    /**
     * publicationId is the Int row id that the importer links collections and subjects to.
     */
    fun getCollectionsOfPublication(context: Context, publicationId: Int): Flow<List<MCollection>> =
        CantookDatabase.getInstance(context).publicationCollectionDao().getCollections(publicationId)

    fun getSubjectsOfPublication(context: Context, publicationId: Int): Flow<List<MSubject>> =
        CantookDatabase.getInstance(context).publicationSubjectDao().getSubjects(publicationId)

    /** Flips [publication]'s read state, in the object and in the database. */
    suspend fun toggleFinished(context: Context, publication: MPublication) {
        // The object flips first and the write stores that new value, so a finished false becomes
        // true in both; a failed update leaves the object already flipped.
        publication.finished = !publication.finished
        CantookDatabase.getInstance(context).publicationDao().updateFinished(publication.id, publication.finished)
    }
}
