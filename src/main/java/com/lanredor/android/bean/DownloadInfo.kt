package com.lanredor.android.bean

import com.lanredor.android.download.listener.DownloadListener

/** One download: the URL fetched into [filePath], reporting to [progressListener]. */
class DownloadInfo {
    var id: Int = 0
    var downloadUrl: String = ""
    var filePath: String = ""
    var progressListener: DownloadListener? = null
}
