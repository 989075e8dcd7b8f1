/*
 * Replaces all collection links of the fragment's publication in the database, reports success or
 * failure through the fragment, and dismisses it in both cases.
 */
package com.lanredor.android.widgets

import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.MPublicationCollection

internal class SaveCollectionsCoroutine(
    private val fragment: BookInfoBottomSheetDialogFragment,
    private val collectionAssociations: List<MPublicationCollection>,
) {
    suspend fun run() {
        try {
            CantookDatabase.getInstance(fragment.requireActivity()).publicationCollectionDao().replaceCollections(fragment.publicationId, collectionAssociations)
            fragment.showEditCollectionsSuccess()
            fragment.dismiss()
        } catch(e: Exception) {
            e.printStackTrace()
            fragment.showEditCollectionsFailed()
            fragment.dismiss()
        }
    }
}
