/*
 * Starts publication downloads through a DownloadPresenterImpl and keeps one DownloadModel per
 * download in downloadModels, keyed by an id from nextId. The DownloadListener callbacks look up
 * that model by DownloadInfo.id and post it to EventBus with a progress value; a successful
 * download also posts an ImportBookEvent. initDownloader must run before download, because a null
 * downloader means no file is fetched, and before release, which uses downloader!!. LCP licences
 * take a separate path: downloadAndImportLCPFile saves the licence and posts an
 * LCPBookImportEvent.
 */
package com.lanredor.android.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lanredor.android.R
import com.lanredor.android.bean.DownloadInfo
import com.lanredor.android.bean.DownloadModel
import com.lanredor.android.bean.ImportBook
import com.lanredor.android.bean.event.ImportBookEvent
import com.lanredor.android.bean.event.LCPBookImportEvent
import com.lanredor.android.bean.event.PublicationDownloadStartEvent
import com.lanredor.android.presenter.DownloadContract
import com.lanredor.android.presenter.impl.DownloadPresenterImpl
import com.lanredor.android.ui.authentication.LcpAuthenticationDialog
import com.lanredor.android.utils.opds.extensions.downloadToFile
import com.lanredor.android.utils.opds.extensions.newHttpClient
import com.tbruyelle.rxpermissions2.RxPermissions
import com.lanredor.android.download.listener.DownloadListener
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.runOnUiThread
import org.json.JSONObject
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.http.HttpException
import org.readium.r2.shared.util.http.HttpRequest
import org.readium.r2.shared.util.mediatype.MediaType

class FileDownloadUtilities : DownloadContract.DownloadView, DownloadListener, CoroutineScope {

    companion object {

        /**
         * Overwritten on every getInstance call, so all instance methods use the context passed
         * most recently.
         */
        private lateinit var mContext: Context
        private var instance: FileDownloadUtilities? = null
        /**
         * The first call creates the single instance and later calls return the same one, but each
         * call still replaces mContext.
         */
        fun getInstance(context: Context): FileDownloadUtilities {
            mContext = context
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = FileDownloadUtilities()
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Used and then incremented in download, so the first download gets id 0 and the next gets id
     * 1.
     */
    var nextId: Int = 0
    /**
     * These counters are only incremented in the shown code and are never reset.
     */
    var failedCount = 0
    var completedCount = 0
    var startedCount = 0
    val maxConcurrent: Int = 5
    /**
     * MainScope, so coroutines started by download run on the main dispatcher.
     */
    private val coroutineScope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext
    val disposables = CompositeDisposable()

    var downloader: DownloadPresenterImpl? = null

    /**
     * A LinkedHashMap keeps insertion order, so lastOrNull in findDownloadModel returns the most
     * recently added match.
     */
    val downloadModels: MutableMap<Int, DownloadModel> = LinkedHashMap()

    fun findDownloadModel(publication: Publication): DownloadModel? {
        AppLogger.log("identifier----" + publication.metadata.identifier)
        AppLogger.log("title----" + publication.metadata.title)
        AppLogger.log("mDownloadMap.size----" + downloadModels.size)
        // Both title and identifier must match. Kotlin's nullable equals treats two nulls as
        // equal, so a null identifier on both sides counts as a match.
        return downloadModels.entries.lastOrNull {
            val identifier: String? = it.value.publication?.metadata?.identifier
            val title: String? = it.value.publication?.metadata?.title
            AppLogger.log("identifier====" + identifier)
            AppLogger.log("title====" + title)
            title.equals(publication.metadata.title) &&
                    identifier.equals(publication.metadata.identifier)
        }?.value
    }

    fun initDownloader() {
        downloader = DownloadPresenterImpl()
        downloader!!.attachView(this)
    }

    fun release() {
        // Cleared, not disposed: the instance outlives the screen, and initDownloader attaches
        // again.
        if (!disposables.isDisposed) {
            disposables.clear()
        }
        // Throws if initDownloader was never called.
        downloader!!.detachView()
    }

    fun refresh() {
    }

    override fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun setLoadingState(state: Int) {
    }

    /**
     * Removing the model means any later callback for this id finds nothing and is ignored.
     */
    override fun onDownloadPause(downloadInfo: DownloadInfo) {
        AppLogger.log("id=" + downloadInfo.id + "---onPaused")
        val downloadModel = downloadModels[downloadInfo.id]
        if (downloadModel != null) {
            downloadModels.remove(downloadInfo.id)
        }
    }

    /**
     * Also called directly by download when the file is already available locally.
     */
    override fun onDownloadSuccess(downloadInfo: DownloadInfo) {
        completedCount++
        refresh()
        val downloadModel = downloadModels[downloadInfo.id]
        if (downloadModel != null) {
            val selfLink =
                downloadModel.publication?.links?.let {
                    OPDSUtilities.getInstance(mContext).findSelfLink(it)
                }
            // Blocks the calling thread while the media type is detected from the file, with the
            // link's declared type as a hint.
            val mediaType = runBlocking {
                MediaType.ofFile(
                    downloadInfo.filePath,
                    downloadModel.link?.mediaType?.toString()
                )
            }
            // If no media type is detected, no import event is posted, but the model is still
            // marked complete below.
            mediaType?.let { type ->
                val importBookEvent = ImportBookEvent(
                    listOf(
                        ImportBook(
                            if (type == MediaType.READIUM_AUDIOBOOK_MANIFEST)
                                ImportBook.Type.FILE else ImportBook.Type.OPDS,
                            downloadInfo.filePath,
                            type,
                            true,
                            null,
                            downloadModel.link?.let {
                                // A missing link counts as not a sample. The OPDS self link is
                                // preferred over the download link when one exists.
                                OPDSUtilities.getInstance(mContext).isSampleLink(it)
                            } ?: false, selfLink ?: downloadModel.link,
                            downloadModel.publication
                        )
                    )
                )
                EventBus.getDefault()
                    .post(importBookEvent)
            }
            // A progress of 1.0 marks completion and -1.0 marks failure (see onDownloadFailed), so
            // listeners can tell them apart from values in between.
            downloadModel.progress = 1.0
            EventBus.getDefault().post(downloadModel)
            downloadModels.remove(downloadInfo.id)
        }
    }

    override fun onDownloadCancel(downloadInfo: DownloadInfo) {
        AppLogger.log("id=" + downloadInfo.id + "---onCancel")
        val downloadModel = downloadModels[downloadInfo.id]
        if (downloadModel != null) {
            downloadModels.remove(downloadInfo.id)
        }
    }

    override fun onDownloadProgress(downloadInfo: DownloadInfo, progress: Double) {
        val downloadModel = downloadModels[downloadInfo.id]
        if (downloadModel != null) {
            downloadModel.progress = progress
            EventBus.getDefault().post(downloadModel)
        }
    }

    override fun onDownloadFailed(downloadInfo: DownloadInfo, error: HttpException) {
        AppLogger.log("id=" + downloadInfo.id + "---onFailed=" + error)
        // The toast is posted to the UI thread so this callback can run on any thread.
        mContext.runOnUiThread {
            ToastHelper.showMessage(mContext, mContext.getString(R.string.download_failed) +
                    ": " +
                    error.getUserMessage(mContext)
            )
        }
        failedCount++
        refresh()
        val downloadModel = downloadModels[downloadInfo.id]
        if (downloadModel != null) {
            // Failure is reported with a progress of -1.0 and then the model is dropped, so the
            // download is not kept for retry.
            downloadModel.progress = -1.0
            EventBus.getDefault().post(downloadModel)
            downloadModels.remove(downloadInfo.id)
        }
    }

    override fun onDownloadStart(downloadInfo: DownloadInfo) {
        // Starts for unregistered or already removed ids are ignored.
        val downloadModel = downloadModels[downloadInfo.id] ?: return
        EventBus.getDefault().post(PublicationDownloadStartEvent(downloadModel.publication))
    }

    @SuppressLint("CheckResult")
    fun downloadWithPermission(link: Link, publication: Publication?, fragment: Fragment) {
        // With no attached activity, no permission request is made and nothing is downloaded.
        fragment.activity?.let { context ->
            RxPermissions(fragment).request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ).subscribe { granted ->
                if (granted) {
                    // A denied permission only shows a toast and downloads nothing.
                    download(link, publication)
                } else {
                    ToastHelper.showShortMessage(
                        context,
                        context.getString(R.string.open_storage_permisson_tips)
                    )
                }
            }

        }
    }

    @SuppressLint("CheckResult")
    fun download(link: Link, publication: Publication?) {
        // Each call is its own coroutine on the main scope, so nextId and downloadModels are
        // changed from the main thread.
        launch {
            startedCount++
            val downloadInfo = DownloadInfo()
            downloadInfo.id = nextId++
            downloadInfo.downloadUrl = link.href

            val fileStorage = FileStorage(mContext)
            // The temp file suffix follows the link type: audiobook manifests get "json",
            // audiobooks get "audiobook", and everything else gets the default.
            if (OPDSUtilities.getInstance(mContext).isAudiobookManifest(link)) {
                downloadInfo.filePath = fileStorage.createTempFile("json").absolutePath
            } else if (OPDSUtilities.getInstance(mContext).isAudiobook(link)) {
                downloadInfo.filePath = fileStorage.createTempFile("audiobook").absolutePath
            } else {
                downloadInfo.filePath = fileStorage.createTempFile().absolutePath
            }

            downloadInfo.progressListener = downloader?.getOrCreateListener()

            val downloadModel = DownloadModel()
            downloadModel.link = link
            downloadModel.publication = publication
            // Registered before any download starts, so callbacks for this id can find the model.
            downloadModels[downloadInfo.id] = downloadModel

            // An already available local file skips the network download
            val localPath = downloader?.resolveDownloadUrl(mContext, link.href)
            // A null or empty result means a network download; otherwise the local path replaces
            // the temp path and success is reported at once.
            if (TextUtils.isEmpty(localPath)) {
                downloader?.downloadFile(mContext, downloadInfo)
            } else {
                downloadInfo.filePath = localPath!!
                onDownloadSuccess(downloadInfo)
            }

            refresh()
        }
    }

    /**
     * Saves the licence to a temp ".lcpl" file; getOrThrow turns a failed HTTP response into an
     * exception, so nothing is posted.
     */
    suspend fun downloadAndImportLCPFile(
        context: Context,
        url: String,
        hashedPasshprase: String?,
        publication: Publication?,
        sourcelink: Link?
    ) {
        val fileStorage = FileStorage(mContext)
        val tempFile = fileStorage.createTempFile("lcpl")
        val httpClient: DefaultHttpClient = HttpClient.newHttpClient(context, true)
        val request = HttpRequest(url)
        val response = httpClient.downloadToFile(context, request, tempFile)
        response.getOrThrow()
        // A licence link without the passphrase hash: the user is asked for the passphrase; a
        // cancelled prompt ends the acquisition, with nothing imported.
        val passphrase = hashedPasshprase ?: (context as? FragmentActivity)?.let {
            LcpAuthenticationDialog.askHashedPassphrase(it, JSONObject(tempFile.readText()))
                ?: throw CancellationException("The passphrase prompt was cancelled")
        }
        // Importing the licence is left to whoever subscribes to LCPBookImportEvent.
        EventBus.getDefault().post(LCPBookImportEvent(tempFile, passphrase, sourcelink, publication))
    }
}
