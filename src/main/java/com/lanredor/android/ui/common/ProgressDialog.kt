/*
 * A DialogFragment that builds an AlertDialog around a horizontal progress bar. updateProgress may
 * run before or after the dialog exists, because it stores the percentage in a field that
 * onCreateDialog copies into the bar.
 */
package com.lanredor.android.ui.common

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.lanredor.android.R

/** A message with a progress bar; its cancel button calls [onCancel]. */
class ProgressDialog(
    private val dialogTag: String,
    private val message: String,
    private val onCancel: () -> Unit
) : DialogFragment() {

    /**
     * Null until onCreateDialog runs, so earlier updates only change the stored progress.
     */
    private var progressBar: ProgressBar? = null
    private var progress = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bar = ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal)
        bar.max = 100
        bar.progress = progress
        progressBar = bar
        return AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setView(bar)
            .setNegativeButton(R.string.cancel) { _, _ -> onCancel() }
            .create()
    }

    fun showIn(activity: FragmentActivity) {
        show(activity.supportFragmentManager, dialogTag)
    }

    /** [value] from 0.0 to 1.0. */
    fun updateProgress(value: Double) {
        // Scaled to the bar's 0 to 100 range and truncated; for example, 0.456 becomes 45.
        progress = (value * 100).toInt()
        progressBar?.progress = progress
    }
}
