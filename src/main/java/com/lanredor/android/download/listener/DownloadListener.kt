/*
 * Callbacks for the stages of one download, each passed the download's DownloadInfo: start,
 * progress, pause, success, failure with its HttpException, and cancel.
 */
package com.lanredor.android.download.listener

import com.lanredor.android.bean.DownloadInfo
import org.readium.r2.shared.util.http.HttpException

/** Events of one download; progress goes from 0.0 to 1.0. */
interface DownloadListener {
    fun onDownloadStart(downloadInfo: DownloadInfo)

    fun onDownloadProgress(downloadInfo: DownloadInfo, progress: Double)

    fun onDownloadPause(downloadInfo: DownloadInfo)

    fun onDownloadSuccess(downloadInfo: DownloadInfo)

    fun onDownloadFailed(downloadInfo: DownloadInfo, error: HttpException)

    fun onDownloadCancel(downloadInfo: DownloadInfo)
}
