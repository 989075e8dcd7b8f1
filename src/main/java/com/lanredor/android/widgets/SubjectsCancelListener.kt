package com.lanredor.android.widgets

import com.afollestad.materialdialogs.MaterialDialog

/** Closes the subjects dialog; the stored subjects stay as they were. */
internal class SubjectsCancelListener {
    fun onClick(dialog: MaterialDialog) {
        dialog.dismiss()
    }
}
