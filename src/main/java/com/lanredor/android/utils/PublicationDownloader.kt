/*
 * Switches a stored publication between two versions. MANIFEST deletes the file and points href
 * back at the acquisition link. Any other version downloads that link into a new file under the
 * library's publications directory and points href at it. Progress reaches the caller on the UI
 * thread. A failed download shows a toast and leaves the row as it was.
 */
package com.lanredor.android.utils

import androidx.fragment.app.FragmentActivity
import com.lanredor.android.R
import com.lanredor.android.bean.DownloadInfo
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.MPublication
import com.lanredor.android.data.database.bean.PublicationVersion
import com.lanredor.android.download.listener.DownloadListener
import com.lanredor.android.presenter.impl.DownloadPresenterImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.util.http.HttpException
import org.readium.r2.shared.util.mediatype.MediaType
import java.io.File
import java.util.UUID

/**
 * Swaps a stored publication between its two versions: the package kept in the library, or only
 * the link it was acquired through (the package is dropped and can be downloaded again).
 */
class PublicationDownloader(private val activity: FragmentActivity, private val publication: MPublication) {

    suspend fun changeVersion(version: PublicationVersion) {
        changeVersionWithProgress(version) {}
    }

    suspend fun changeVersionWithProgress(version: PublicationVersion, onProgress: (Double) -> Unit) {
        // Without an acquisition link neither version can be reached, so the call changes nothing.
        val link = publication.link ?: return
        val dao = CantookDatabase.getInstance(activity).publicationDao()
        if (version == PublicationVersion.MANIFEST) {
            // The file is deleted before the update; afterwards href holds a URL rather than a
            // path.
            withContext(Dispatchers.IO) { File(publication.href).delete() }
            dao.update(publication.copy(version = version, href = link))
            return
        }
        // The extension comes from the media type; anything neither EPUB nor PDF is saved as
        // "bin".
        val extension = when {
            publication.mediaType.matches(MediaType.EPUB) -> "epub"
            publication.mediaType.matches(MediaType.PDF) -> "pdf"
            else -> "bin"
        }
        // A random UUID name keeps a new download from overwriting another stored file.
        val file = File(FileStorage(activity).directory("publications"), "${UUID.randomUUID()}.$extension")
        var failure: HttpException? = null
        val info = DownloadInfo()
        info.downloadUrl = link
        info.filePath = file.path
        info.progressListener = object : DownloadListener {
            override fun onDownloadStart(downloadInfo: DownloadInfo) {}
            override fun onDownloadProgress(downloadInfo: DownloadInfo, progress: Double) {
                // The listener may be called off the main thread; runOnUiThread lets onProgress
                // update views.
                activity.runOnUiThread { onProgress(progress) }
            }
            override fun onDownloadPause(downloadInfo: DownloadInfo) {}
            override fun onDownloadSuccess(downloadInfo: DownloadInfo) {}
            override fun onDownloadFailed(downloadInfo: DownloadInfo, error: HttpException) {
                failure = error
            }
            override fun onDownloadCancel(downloadInfo: DownloadInfo) {}
        }
        DownloadPresenterImpl().downloadFile(activity, info)
        val error = failure
        // Success needs both no reported error and a file present at the target path. The toast
        // adds the error's user message only when one was reported.
        if (error != null || !file.isFile) {
            ToastHelper.showMessage(activity, activity.getString(R.string.download_failed) +
                (error?.let { ": " + it.getUserMessage(activity) } ?: ""))
            return
        }
        dao.update(publication.copy(version = version, href = file.path))
    }
}
