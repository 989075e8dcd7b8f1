package com.lanredor.android.widgets

import android.view.View
import com.lanredor.android.data.database.bean.MPublication
import kotlinx.coroutines.launch

/**
 * Offloads a stored package to its manifest, or downloads the package back, in a coroutine of its
 * own that the progress dialog can cancel.
 */
internal class SwapVersionClickListener(
    private val fragment: BookInfoBottomSheetDialogFragment,
    private val publication: MPublication,
) : View.OnClickListener {
    override fun onClick(view: View) {
        val activity = fragment.requireActivity()
        fragment.launch {
            OffloadPublicationCoroutine(publication, activity).run(this)
        }
    }
}
