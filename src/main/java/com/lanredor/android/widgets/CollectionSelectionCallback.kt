/*
 * Applies a multi-select collections dialog's choice: rebuilds the fragment's selected list, maps
 * each entry to a link with the current publication, and saves them in a coroutine launched from
 * the fragment.
 */
package com.lanredor.android.widgets

import com.afollestad.materialdialogs.MaterialDialog
import com.lanredor.android.data.database.bean.MPublicationCollection
import kotlinx.coroutines.launch

internal class CollectionSelectionCallback(private val fragment: BookInfoBottomSheetDialogFragment): (MaterialDialog, IntArray, List<CharSequence>) -> Unit {
    override fun invoke(
        dialog: MaterialDialog,
        indices: IntArray,
        text: List<CharSequence>
    ) {
        val selectedCollections = fragment.selectedCollections
        selectedCollections.clear()
        for (index in indices) {
            // Indices are positions in mAllCollections, so the dialog's items must follow that
            // order.
            selectedCollections.add(fragment.mAllCollections.get(index))
        }

        val collectionAssociations = selectedCollections.map { collection ->
            MPublicationCollection(publicationId = fragment.publicationId, collectionId = collection.id)
        }

        fragment.launch {
            SaveCollectionsCoroutine(fragment, collectionAssociations).run()
        }
    }
}
