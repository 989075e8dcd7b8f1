package com.lanredor.android.widgets

import com.afollestad.materialdialogs.MaterialDialog
import com.lanredor.android.data.database.bean.MPublicationCollection
import kotlinx.coroutines.f

internal class CollectionSelectionCallback(private val fragment: BookInfoBottomSheetDialogFragment): (MaterialDialog, IntArray, List<CharSequence>) -> Unit {
    override fun invoke(
        dialog: MaterialDialog,
        indices: IntArray,
        text: List<CharSequence>
    ) {
        val selectedCollections = fragment.getSelectedCollections()
        // Rebuilt from scratch, so collections missing from indices are dropped.
        selectedCollections.clear()
        for (index in indices) {
            // Indices are positions in getAllCollections(), so the dialog list must use the same
            // order.
            selectedCollections.add(fragment.getAllCollections().get(index))
        }

        val collectionAssociations = selectedCollections.map { collection ->
            MPublicationCollection(publicationId = fragment.getPublicationId(), collectionId = collection.id)
        }

        fragment.f {
            SaveCollectionsCoroutine(fragment, collectionAssociations).invokeSuspend()
        }
    }
}
