/*
 * Passes each progress value straight to the given progress dialog.
 */
package com.lanredor.android.widgets

import com.lanredor.android.ui.common.ProgressDialog

internal class DialogProgressLambda(private val dialog: ProgressDialog): (Double) -> Unit {
    override fun invoke(progress: Double) {
        dialog.updateProgress(progress)
    }
}
