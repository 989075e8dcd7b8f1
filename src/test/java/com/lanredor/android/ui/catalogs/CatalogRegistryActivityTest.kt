/*
 * Opens the OPDS screen on the server's catalogs feed, shows the activity it starts for a result,
 * and checks the returned code and the stored catalogs.
 */
package com.lanredor.android.ui.catalogs

import android.app.Activity
import com.lanredor.android.R
import com.lanredor.android.ServerTest
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.ui.opds.OPDSActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CatalogRegistryActivityTest : ServerTest() {

    /** A catalog checked then unchecked: adding stores nothing and ends with RESULT_CANCELED, which leaves the feed open. */
    @Test
    fun addingNothingCancels() {
        val opds = show<Activity>(OPDSActivity.intentForUrl(app, server.baseUrl + "opds2/catalogs.json"))
        val started = poll { shadowOf(opds).nextStartedActivityForResult }
        val registry = show<Activity>(started.intent)
        // Two clicks on the same row check it and then uncheck it, leaving nothing selected.
        repeat(2) { click(registry, "Stand-in Catalog 2") }
        registry.findViewById<android.view.View>(R.id.btn_add).performClick()
        waitFor { registry.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(registry).resultCode)
        val catalogs = runBlocking { CantookDatabase.getInstance(app).catalogDao().getAll().first() }
        // Only hrefs under this server's base url are compared, so catalogs stored by other means
        // do not affect the check.
        assertEquals(emptyList<String>(), catalogs.map { it.href }.filter { it.startsWith(server.baseUrl) })
        // The result is handed to the OPDS screen by hand, since Robolectric does not route it
        // back on its own.
        shadowOf(opds).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertFalse(opds.isFinishing)
    }
}
