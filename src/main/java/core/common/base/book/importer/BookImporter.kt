package core.common.base.book.importer

import android.content.Context
import com.lanredor.android.bean.ImportBook
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.MContributor
import com.lanredor.android.data.database.bean.MPublication
import com.lanredor.android.data.database.bean.MPublicationCollection
import com.lanredor.android.data.database.bean.MPublicationSubject
import com.lanredor.android.utils.FileStorage
import com.lanredor.android.utils.OPDSUtilities
import com.lanredor.android.utils.PublicationOpener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.opds.availability
import timber.log.Timber
import java.io.File
import java.util.UUID
import java.util.zip.ZipFile

/**
 * Puts books into the library: the file copied into the app's storage, the publication row, its
 * contributors, collections and subjects, and its cover. Imports run in the scope of whoever
 * registered the importer, and each one reports to its callback whether the book was stored.
 */
class BookImporter {

    private var scope: CoroutineScope? = null

    fun register(scope: CoroutineScope) {
        this.scope = scope
    }

    fun unregister() {
        scope = null
    }

    /** A file with the publication opened from it; its cover is taken from the package. */
    fun importFile(context: Context, book: ImportBook, callback: (Boolean) -> Unit) {
        importBook(context, book, callback)
    }

    /** A file downloaded from a catalog, described by the catalog's publication and its cover URL. */
    fun importOpds(context: Context, book: ImportBook, callback: (Boolean) -> Unit) {
        importBook(context, book, callback)
    }

    private fun importBook(context: Context, book: ImportBook, callback: (Boolean) -> Unit) {
        val scope = scope ?: return callback(false)
        scope.launch {
            val stored = try {
                val publication = book.publication
                    ?: PublicationOpener.getInstance(context).open(book.asset, false).getOrThrow()
                store(context, book, publication)
                true
            } catch (e: Exception) {
                Timber.e(e)
                false
            }
            callback(stored)
        }
    }

    private suspend fun store(context: Context, book: ImportBook, publication: Publication) {
        val storage = FileStorage(context)
        val source = File(book.href)
        val file = File(storage.directory("publications"), UUID.randomUUID().toString() + "." + source.extension)
        withContext(Dispatchers.IO) { source.copyTo(file) }

        // A cover inside the package is extracted; otherwise the catalog's cover URL is kept.
        val coverLink = publication.linkWithRel("cover")
        val cover = if (coverLink != null && !coverLink.href.contains("://")) {
            withContext(Dispatchers.IO) {
                ZipFile(file).use { zip ->
                    zip.getEntry(coverLink.href)?.let { entry ->
                        val coverFile = File(storage.directory("covers"), file.nameWithoutExtension + "." + File(entry.name).extension)
                        zip.getInputStream(entry).use { input -> coverFile.outputStream().use { input.copyTo(it) } }
                        coverFile.path
                    }
                }
            }
        } else {
            coverLink?.href ?: OPDSUtilities.getInstance(context).getCoverUrl(publication)
        }

        // The acquisition link of the downloaded type (a sample's for a sample), so the package can be fetched again.
        val acquisition = publication.links.firstOrNull { link ->
            link.rels.any { it.startsWith("http://opds-spec.org/acquisition") } && link.mediaType.matches(book.mediaType) &&
                link.rels.contains("http://opds-spec.org/acquisition/sample") == book.sample
        } ?: book.link?.takeIf { link -> link.rels.any { it.startsWith("http://opds-spec.org/acquisition") } }

        val database = CantookDatabase.getInstance(context)
        val id = database.publicationDao().insert(
            MPublication(
                identifier = publication.metadata.identifier ?: book.href,
                title = book.displayedName ?: publication.metadata.title,
                href = file.path,
                type = book.mediaType.toString(),
                cover = cover,
                source = book.link?.href,
                link = acquisition?.href,
                sample = book.sample,
                expires = publication.links.firstNotNullOfOrNull { it.properties.availability?.until },
            )
        ).toInt()
        database.contributorDao().insertContributors(
            publication.metadata.authors.map { MContributor(publicationId = id, name = it.name) }
        )
        // Its collections and subjects, one already stored under the same name reused.
        val collections = database.publicationCollectionDao()
        collections.insertCollections(publication.metadata.belongsToCollections.map { MPublicationCollection(id, collections.collectionId(it.name)) })
        val subjects = database.publicationSubjectDao()
        subjects.insertSubjects(publication.metadata.subjects.map { MPublicationSubject(id, subjects.subjectId(it.name)) })
    }
}
