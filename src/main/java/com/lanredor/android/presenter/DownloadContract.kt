/*
 * Pairs a download screen with its presenter. The view methods match the DownloadListener events
 * one to one, and getOrCreateListener supplies the listener that forwards those events to the
 * view. downloadFile is the suspend call that performs the transfer, while the start, pause and
 * cancel calls are plain functions.
 */
package com.lanredor.android.presenter

import android.content.Context
import base.common.android.mvp.view.BaseIView
import com.lanredor.android.bean.DownloadInfo
import com.lanredor.android.download.listener.DownloadListener
import org.readium.r2.shared.util.http.HttpException

interface DownloadContract {
    interface DownloadView: BaseIView {
        fun onDownloadStart(downloadInfo: DownloadInfo)

        fun onDownloadSuccess(downloadInfo: DownloadInfo)

        fun onDownloadPause(downloadInfo: DownloadInfo)

        fun onDownloadCancel(downloadInfo: DownloadInfo)

        fun onDownloadFailed(downloadInfo: DownloadInfo, error: HttpException)

        fun onDownloadProgress(downloadInfo: DownloadInfo, progress: Double)
    }

    interface DownloadPresenter {

        fun resolveDownloadUrl(context: Context, downloadUrl: String?): String?

        fun startDownload(context: Context, downloadInfo: DownloadInfo)

        fun pauseDownload(context: Context, downloadInfo: DownloadInfo)

        suspend fun downloadFile(context: Context, downloadInfo: DownloadInfo)

        fun cancelDownload(context: Context, downloadInfo: DownloadInfo)

        fun getOrCreateListener(): DownloadListener
    }
}
