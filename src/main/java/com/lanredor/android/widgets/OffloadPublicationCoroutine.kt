/*
 * Switches a publication between versions: an offloadable one drops to its manifest with a toast,
 * and a downloadable one fetches its package behind a progress dialog. If neither flag holds,
 * nothing happens.
 */
package com.lanredor.android.widgets

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.whenResumed
import com.lanredor.android.R
import com.lanredor.android.data.database.bean.MPublication
import com.lanredor.android.data.database.bean.PublicationVersion
import com.lanredor.android.ui.common.ProgressDialog
import com.lanredor.android.utils.PublicationDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal class OffloadPublicationCoroutine(
    private val publication: MPublication,
    private val activity: FragmentActivity,
) {
    suspend fun run(scope: CoroutineScope) {
        val downloader = PublicationDownloader(activity, publication)

        // Offloadable is checked first, so a publication with both flags is offloaded, not
        // downloaded.
        if (publication.isOffloadable) {
            downloader.changeVersion(PublicationVersion.MANIFEST)
            Toast.makeText(
                activity,
                R.string.offloaded_successfully,
                Toast.LENGTH_LONG
            ).show()
        } else if (publication.isDownloadable) {
            // The dialog's cancel action cancels the whole scope passed to run.
            val dialog = ProgressDialog(
                "swap-publication-version",
                activity.getString(R.string.progress_wait_while_downloading_book)
            ) { scope.cancel() }
            dialog.setCancelable(false)
            dialog.showIn(activity)
            downloader.changeVersionWithProgress(PublicationVersion.PACKAGE, DialogProgressLambda(dialog))
            // Dismissal waits until the activity is resumed, so it is held back while the activity
            // is in the background.
            activity.whenResumed {
                dialog.dismiss()
            }
        }
    }
}
