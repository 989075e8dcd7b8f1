package com.lanredor.android.utils

import android.app.Activity
import com.lanredor.android.R
import com.lanredor.android.ServerTest
import com.lanredor.android.bean.DownloadInfo
import com.lanredor.android.bean.DownloadModel
import com.lanredor.android.data.database.bean.MCollection
import com.lanredor.android.data.database.bean.MContributor
import com.lanredor.android.ui.opds.OPDSActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Publication
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Rules of the utilities that no screen test reaches. */
@RunWith(RobolectricTestRunner::class)
class UtilityRulesTest : ServerTest() {

    /** "#" sorts first, "@" last, the rest by pinyin, for collections and contributors alike. */
    @Test
    fun pinyinComparatorsPutHashFirstAndAtLast() {
        val pinyins = listOf("b", "@", "a", "#")
        val sorted = listOf("#", "a", "b", "@")
        assertEquals(sorted, pinyins.map { MCollection(name = it, pinyin = it) }.sortedWith(CollectionPinyinComparator()).map { it.pinyin })
        assertEquals(sorted, pinyins.map { MContributor(publicationId = 1, name = it, pinyin = it) }.sortedWith(PinyinComparator()).map { it.pinyin })
    }

    /** Two entries with the same marker compare equal. */
    @Test
    fun samePinyinMarkersCompareEqual() {
        for (p in listOf("#", "@")) {
            assertEquals(0, CollectionPinyinComparator().compare(MCollection(name = "x", pinyin = p), MCollection(name = "y", pinyin = p)))
            assertEquals(0, PinyinComparator().compare(MContributor(publicationId = 1, name = "x", pinyin = p), MContributor(publicationId = 1, name = "y", pinyin = p)))
        }
    }

    /** A paused or cancelled download is dropped without a word, so the sheet offers it again. */
    @Test
    fun pausedOrCancelledDownloadIsDroppedQuietly() {
        val downloads = FileDownloadUtilities.getInstance(app)
        val book = Publication(Manifest.fromJSON(JSONObject("""{"metadata":{"identifier":"urn:x","title":"T"}}"""))!!)
        for (stop in listOf(downloads::onDownloadPause, downloads::onDownloadCancel)) {
            val info = DownloadInfo().apply { id = 1000 }
            downloads.downloadModels[info.id] = DownloadModel().apply { publication = book }
            stop(info)
            assertNull(downloads.findDownloadModel(book))
        }
        idle()
        assertNull(ShadowToast.getLatestToast())
    }

    /** With the catalog gone, the wishlist entry fails through the logging client and says why. */
    @Test
    fun wishlistFailureSaysWhy() {
        val activity = show<Activity>(OPDSActivity.intentForUrl(app, server.baseUrl + "opds2/publication.json"))
        poll { find(activity.window.decorView, "A one-chapter book to open.") }
        server.stop()
        shadowOf(activity).clickMenuItem(R.id.menu_wishlist)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No connection to the server.", ShadowToast.getTextOfLatestToast())
    }
}
