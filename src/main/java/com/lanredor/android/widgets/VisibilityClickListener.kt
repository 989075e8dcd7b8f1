/*
 * Each click launches its own coroutine in the fragment's scope to run MarkFinishedCoroutine for
 * the publication, and repeated clicks are not merged.
 */
package com.lanredor.android.widgets

import android.view.View
import com.lanredor.android.data.database.bean.MPublication
import kotlinx.coroutines.launch

/** Marks the stored publication read or unread. */
internal class VisibilityClickListener(
    private val fragment: BookInfoBottomSheetDialogFragment,
    private val publication: MPublication,
) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.launch {
            MarkFinishedCoroutine(fragment, publication).run()
        }
    }
}
