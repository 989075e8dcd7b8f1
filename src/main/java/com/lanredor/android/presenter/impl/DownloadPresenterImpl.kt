/*
 * Connects download events to the view through one cached DownloadListener and performs transfers
 * through Readium's HttpClient. getOrCreateListener builds the listener on its first call and
 * stores it in listener. Each callback forwards its arguments unchanged to the view and drops the
 * event when no view is attached. downloadFile creates a fresh client per call and hands the
 * DownloadInfo to the download extension.
 */
package com.lanredor.android.presenter.impl

import android.content.Context
import com.lanredor.android.bean.DownloadInfo
import com.lanredor.android.download.listener.DownloadListener
import com.lanredor.android.presenter.DownloadContract
import com.lanredor.android.utils.opds.extensions.createClient
import com.lanredor.android.utils.opds.extensions.download
import mvp.android.arch.base.presenter.BasePresenter
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.http.HttpException

class DownloadPresenterImpl: BasePresenter<DownloadContract.DownloadView>(), DownloadContract.DownloadPresenter {

    /**
     * Public and settable, so a listener assigned here is returned by getOrCreateListener in place
     * of the forwarding one; null means the next call creates and caches one.
     */
    var listener: DownloadListener? = null

    override fun getOrCreateListener() = listener ?: object : DownloadListener {
        override fun onDownloadStart(downloadInfo: DownloadInfo) {
            view?.onDownloadStart(downloadInfo)
        }

        override fun onDownloadProgress(downloadInfo: DownloadInfo, progress: Double) {
            view?.onDownloadProgress(downloadInfo, progress)
        }

        override fun onDownloadPause(downloadInfo: DownloadInfo) {
            view?.onDownloadPause(downloadInfo)
        }

        override fun onDownloadSuccess(downloadInfo: DownloadInfo) {
            view?.onDownloadSuccess(downloadInfo)
        }

        override fun onDownloadFailed(downloadInfo: DownloadInfo, error: HttpException) {
            view?.onDownloadFailed(downloadInfo, error)
        }

        override fun onDownloadCancel(downloadInfo: DownloadInfo) {
            view?.onDownloadCancel(downloadInfo)
        }
    }.also { listener = it }

    override fun resolveDownloadUrl(context: Context, downloadUrl: String?): String? {
        return null
    }

    override fun startDownload(context: Context, downloadInfo: DownloadInfo) {
    }

    override fun pauseDownload(context: Context, downloadInfo: DownloadInfo) {
    }

    override suspend fun downloadFile(context: Context, downloadInfo: DownloadInfo) {
        // A new client is made for each download, and none is kept between calls.
        val httpClient = HttpClient.createClient(context, true)
        httpClient.download(context, downloadInfo)
    }

    override fun cancelDownload(context: Context, downloadInfo: DownloadInfo) {
    }
}
