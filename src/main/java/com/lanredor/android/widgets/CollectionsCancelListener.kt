package com.lanredor.android.widgets

import com.afollestad.materialdialogs.MaterialDialog

/** Closes the collections dialog; the stored collections stay as they were. */
internal class CollectionsCancelListener {
    fun onClick(dialog: MaterialDialog) {
        dialog.dismiss()
    }
}
