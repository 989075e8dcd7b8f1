/*
 * A process-wide singleton that imports books into the library one at a time and reacts to loan
 * events. Import requests arrive on the EventBus as ImportBookEvent. importBookQueue takes the
 * head of the list and routes it by type to the file or OPDS path. Each path rejects unsupported
 * media types, asks the user through a dialog when the identifier is already stored, then hands
 * the book to BookImporter, whose callback recurses on the rest of the list. register must run
 * before bus events reach the subscribers, and LCP licence events download the linked publication
 * and re-enter the same queue.
 */
package com.lanredor.android.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.webkit.URLUtil
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.lanredor.android.R
import com.lanredor.android.app.DeApplication
import com.lanredor.android.bean.ImportBook
import com.lanredor.android.bean.config.BrandingConfig
import com.lanredor.android.bean.config.Publication
import com.lanredor.android.bean.event.BookRenewEvent
import com.lanredor.android.bean.event.BookReturnEvent
import com.lanredor.android.bean.event.ImportBookEvent
import com.lanredor.android.bean.event.ImportBookFinishedEvent
import com.lanredor.android.bean.event.LCPBookImportEvent
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.utils.opds.extensions.createDefault
import com.lanredor.android.utils.opds.extensions.downloadTo
import com.tbruyelle.rxpermissions2.RxPermissions
import core.common.base.book.importer.BookImporter
import core.common.base.book.listener.StateListener
import core.common.base.rx.DisposableRegistry
import core.common.base.rx.EventListener
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import org.readium.r2.lcp.LcpLicense
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.firstWithRel
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.http.HttpRequest
import org.readium.r2.shared.util.mediatype.MediaType
import timber.log.Timber

class BookImportUtilities private constructor(): DisposableRegistry, StateListener, EventListener,
    CoroutineScope {

    // Initialize the scope for coroutines
    private val coroutineScope = MainScope()

    /**
     * Every launch in this class takes MainScope's context, so blocks start on the main thread and
     * leave it only inside withContext.
     */
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: BookImportUtilities? = null

        /**
         * Shared by every method below; it is only ever set by getInstance, so it holds whichever
         * context the most recent caller passed.
         */
        private lateinit var mContext: Context

        /**
         * Double-checked locking creates the instance once, but mContext is overwritten on every
         * call, even when the instance already exists.
         */
        fun getInstance(context: Context): BookImportUtilities {
            mContext = context
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = BookImportUtilities()
                    }
                }
            }
            return instance!!
        }

        /**
         * Both import paths compare a book's mediaType against this list before any database
         * lookup; anything else gets the invalid-publication toast and a false result.
         */
        private val supportedMediaTypes = listOf(
            MediaType.EPUB,
            MediaType.PDF,
            MediaType.READIUM_AUDIOBOOK,
            MediaType.READIUM_AUDIOBOOK_MANIFEST,
            MediaType.READIUM_WEBPUB,
            MediaType.READIUM_WEBPUB_MANIFEST,
            MediaType.LCP_PROTECTED_AUDIOBOOK,
            MediaType.LCP_PROTECTED_PDF,
            MediaType.ZAB,
        )
    }

    /**
     * Does the actual import; register attaches this object to it as listener.
     */
    var bookImporter = BookImporter()
    val disposables = CompositeDisposable()
    var permissionRequester: RxPermissions? = null

    /**
     * Loading states reported through StateListener are ignored here.
     */
    override fun setLoadingState(state: Int) {
    }

    /**
     * Collected here so that unregister can clear them together.
     */
    override fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    /**
     * The isRegistered check makes repeated calls harmless; EventBus throws when the same
     * subscriber registers twice.
     */
    fun register() {
        bookImporter.register(this)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun unregister() {
        // Cleared, not disposed: the instance outlives the screen, and the next register may add
        // again.
        if (!disposables.isDisposed) {
            disposables.clear()
        }
        bookImporter.unregister()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Opens the asset only when the book carries no publication yet. Every early exit calls
     * callback(false) so the queue moves to the next book.
     */
    private fun importFileBook(book: ImportBook, callback: (Boolean) -> Unit) {
        launch {
            if (!supportedMediaTypes.contains(book.mediaType)) {
                ToastHelper.showMessage(
                    mContext,
                    mContext.getString(R.string.invalid_publication)
                )
                callback(false)
                return@launch
            }

            val publication =
                book.publication ?: PublicationOpener.getInstance(mContext)
                    .open(book.asset, false)
                    .getOrElse {
                        Timber.e(it)
                        ToastHelper.showMessage(
                            mContext,
                            mContext.getString(R.string.book_import_failed)
                        )
                        callback(false)
                        return@launch
                    }

            try {
                val newBook = book.copy(publication = publication)
                // Without a metadata identifier the duplicate check falls back to the href, e.g. a
                // book at /x/a.epub is looked up as "/x/a.epub".
                val bookIdentifier = publication.metadata.identifier ?: newBook.href
                val exist = CantookDatabase.getInstance(mContext)
                    .publicationDao().existsByIdentifier(bookIdentifier)

                if (exist) {
                    // Falls back to the stored context when no activity is current, so the dialog
                    // is always attempted.
                    val currentActivity = DeApplication.getInstance().getCurrentActivity() ?: mContext
                    MaterialDialog(currentActivity)
                        .message(text = mContext.getString(R.string.publication_already_exists))
                        .positiveButton(R.string.add_anyways) {
                            // On confirmation the book with its opened publication is imported
                            // with the same callback, so the queue resumes afterwards.
                            bookImporter.importFile(mContext, newBook, callback)
                        }
                        .negativeButton(R.string.cancel) { dialog ->
                            dialog.dismiss()
                            callback(false)
                        }.show()
                    // The queue now waits for the user; the callback fires from one of the dialog
                    // buttons instead of here.
                    return@launch
                }

                bookImporter.importFile(mContext, newBook, callback)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The asset is not opened here; the identifier comes only from a publication already attached
     * to the book.
     */
    private fun importOpdsBook(book: ImportBook, callback: (Boolean) -> Unit) {
        launch {
            if (!supportedMediaTypes.contains(book.mediaType)) {
                ToastHelper.showMessage(
                    mContext,
                    mContext.getString(R.string.invalid_publication)
                )
                callback(false)
                return@launch
            }

            val bookIdentifier: String? = book.publication?.metadata?.identifier

            // A null or empty identifier cannot be matched, so the book is imported without a
            // duplicate check.
            if (bookIdentifier.isNullOrEmpty()) {
                bookImporter.importOpds(mContext, book, callback)
                return@launch
            }

            val exist = CantookDatabase.getInstance(mContext)
                .publicationDao().existsByIdentifier(bookIdentifier)

            if (exist) {
                // The dialog is shown only when an activity is current; without one the book is
                // skipped, as on cancel, and the queue goes on.
                DeApplication.getInstance().getCurrentActivity()?.let { currentActivity ->
                    MaterialDialog(currentActivity)
                        .message(text = mContext.getString(R.string.publication_already_exists))
                        .positiveButton(R.string.add_anyways) {
                            bookImporter.importOpds(mContext, book, callback)
                        }
                        .negativeButton(R.string.cancel) { dialog ->
                            dialog.dismiss()
                            callback(false)
                        }.show()
                } ?: callback(false)
            } else {
                bookImporter.importOpds(mContext, book, callback)
            }
        }
    }

    /**
     * Iterates by recursion through callbacks: the next book starts only after the previous one
     * reports back. For results true, false, true the last call gets an empty list with
     * successCount 2, posts the finished event and shows one toast.
     */
    private fun importBookQueue(books: List<ImportBook>, successCount: Int = 0) {
        val book = books.firstOrNull()

        if (book == null) {
            EventBus.getDefault().post(ImportBookFinishedEvent(true))
            if (successCount > 0) {
                ToastHelper.showMessage(mContext, mContext.getString(R.string.publication_added))
            }
        } else {
            // The source file is deleted whatever the result, before moving on to the rest of the
            // list.
            val callback: (Boolean) -> Unit = { result ->
                if (book.deleteSourceFile)
                    File(book.href).delete()
                importBookQueue(books.drop(1), successCount + if (result) 1 else 0)
            }

            when (book.type) {
                ImportBook.Type.OPDS -> importOpdsBook(book, callback)
                ImportBook.Type.FILE -> importFileBook(book, callback)
                else -> {}
            }
        }
    }

    @SuppressLint("CheckResult")
    fun requestStoragePermission(fragment: Fragment, force: Boolean) {
        if (fragment.activity != null && fragment.isAdded) {
            permissionRequester = RxPermissions(fragment)
            permissionRequester!!.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe {
                    if (it) {
                        // Unless forced, the bundled publications are imported only while the
                        // preference flag is still unset.
                        val shouldImport =
                            force || !PreferenceStore.getInstance(mContext)
                                .getBoolean("import_book_from_assets_two", false)
                        launch {
                            if (!shouldImport) return@launch

                            val brandingConfig = BrandingConfig.get(mContext)
                            val books = mutableListOf<ImportBook>()

                            for (publication in brandingConfig.data.embedded.publications) {
                                createImportBookFromPreloadedPublicationJson(publication)?.let { books.add(it) }
                            }

                            // Delivered to onImportBookEvent on the main thread, which starts the
                            // queue.
                            EventBus.getDefault().post(ImportBookEvent(books))

                            // The flag is set right after posting, not when the imports finish, so
                            // a later call without force skips them even if some imports fail.
                            PreferenceStore.getInstance(mContext)
                                .putBoolean("import_book_from_assets_two", true)
                        }
                    } else {
                        ToastHelper.showShortMessage(
                            mContext,
                            mContext.getString(R.string.open_storage_permisson_tips)
                        )
                    }
                    // Cleared once the user answers, so the requester is not kept afterwards.
                    permissionRequester = null
                }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onImportBookEvent(event: ImportBookEvent) {
        // An empty list is dropped here, so no finished event is posted for it.
        if (event.books.isNotEmpty()) {
            importBookQueue(event.books)
        }
    }

    /**
     * A non-network href is treated as a file name under the app's bundled publications folder and
     * copied to a temp file. A network href is downloaded into a temp file created from the text
     * after its last dot, e.g. "epub" for ".../book.epub". Returns null when the download fails or
     * no media type can be found.
     */
    internal suspend fun createImportBookFromPreloadedPublicationJson(publicationBean: Publication): ImportBook? {
        var path = publicationBean.href
        // Copy the bundled asset file, otherwise download the remote file.
        if (!URLUtil.isNetworkUrl(path)) {
            // On failure the path keeps pointing at the asset.
            withContext(Dispatchers.IO) {
                // copyAsset receives this asset URL, so path must be rewritten before the copy.
                path = "file:///android_asset/publications/$path"
                FileStorage(mContext)
                    .createTempFile(File(path).nameWithoutExtension)
                    .also { AppLogger.log("file path=====" + it.absoluteFile) }
                    .takeIf { it.exists() || it.createNewFile() }
                    ?.takeIf { it.isFile && it.canWrite() }
                    ?.apply {
                        try {
                            IoUtils.copyAsset(mContext, path, this)
                            // Only a successful copy switches the path to the local file.
                            path = absolutePath
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
            }
        } else {
            val file = FileStorage(mContext).createTempFile(path.substringAfterLast("."))
            // A failed download shows its message on the main thread, then returns null so the
            // caller skips this publication.
            path = HttpClient.createDefault(mContext, true)
                .downloadTo(mContext, HttpRequest(path), file)
                .map { it.file.absolutePath }
                .onFailure { withContext(Dispatchers.Main) { ToastHelper.showMessage(mContext, it.getUserMessage(mContext)) } }
                .getOrNull() ?: return null
        }

        // A path whose media type cannot be found yields no book; requestStoragePermission drops
        // such nulls through let.
        val mediaType = MediaType.ofFile(path) ?: return null
        // The temp copy is marked for deletion, so the queue's callback removes it after the
        // import.
        return ImportBook(
            type = ImportBook.Type.FILE,
            href = path,
            mediaType = mediaType,
            deleteSourceFile = true,
            displayedName = publicationBean.sample
        )
    }

    /**
     * A downloaded LCP licence: the publication it links to is downloaded and imported like any
     * book, with the catalog's publication when there is one. Nothing decrypts it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLCPBookImportEvent(event: LCPBookImportEvent) {
        launch {
            val link = try {
                // Reads the licence as JSON and takes the first entry of its "links" array with
                // rel "publication"; a parse error also ends in the failure toast.
                Link.fromJSONArray(JSONObject(event.file.readText()).optJSONArray("links")).firstWithRel("publication")
            } catch (e: Exception) {
                Timber.e(e)
                null
            }
            if (link == null) {
                ToastHelper.showMessage(mContext, mContext.getString(R.string.book_import_failed))
                return@launch
            }
            val file = FileStorage(mContext).createTempFile(link.href.substringAfterLast("."))
            val path = HttpClient.createDefault(mContext, true)
                .downloadTo(mContext, HttpRequest(link.href), file)
                .map { it.file.absolutePath }
                .onFailure { ToastHelper.showMessage(mContext, it.getUserMessage(mContext)) }
                .getOrNull() ?: return@launch
            // Prefers the type found from the downloaded file, using the link's declared type as a
            // hint, and otherwise takes the link's media type.
            val mediaType = MediaType.ofFile(path, link.type) ?: link.mediaType
            // With a catalog publication the OPDS path runs its identifier check; without one the
            // file path opens the download itself.
            val type = if (event.publication == null) ImportBook.Type.FILE else ImportBook.Type.OPDS
            // Posting instead of importing directly keeps this book in the same sequential queue
            // as all other imports.
            EventBus.getDefault().post(
                ImportBookEvent(listOf(ImportBook(type, path, mediaType, true, null, false, event.sourceLink, event.publication)))
            )
        }
    }

    /** Returning a loan asks the licence server, which refuses; the user reads its answer. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBookReturnEvent(event: BookReturnEvent) {
        launch {
            // Only a failure gives feedback; a successful result is not used.
            LcpLicense(event.publication.identifier).returnPublication()
                .onFailure { ToastHelper.showMessage(mContext, it.getUserMessage(mContext)) }
        }
    }

    /** Renewing a loan asks the licence server, which refuses; the user reads its answer. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBookRenewEvent(event: BookRenewEvent) {
        launch {
            // As with returns, only a failure reaches the user, as a message.
            LcpLicense(event.publication.identifier).renewLoan()
                .onFailure { ToastHelper.showMessage(mContext, it.getUserMessage(mContext)) }
        }
    }
}
