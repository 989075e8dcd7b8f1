/*
 * Toggles a publication's finished state through the presenter, then updates the fragment's
 * finished marker.
 */
package com.lanredor.android.widgets

import com.lanredor.android.data.database.bean.MPublication

internal class MarkFinishedCoroutine(private val fragment: BookInfoBottomSheetDialogFragment, private val publication: MPublication) {
    suspend fun run() {
        fragment.presenter.toggleFinished(
            fragment.requireActivity(),
            publication
        )
        // Reads finished after the toggle completes.
        fragment.markVisibility(publication.finished)
    }
}
