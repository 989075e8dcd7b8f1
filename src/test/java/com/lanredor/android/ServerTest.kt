package com.lanredor.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lanredor.android.app.DeApplication
import com.lanredor.android.bean.config.BrandingConfig
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.Authentication
import com.lanredor.android.ui.opds.auth.AuthenticationCredentials
import com.lanredor.android.ui.opds.auth.AuthenticationCredentialsDao
import com.lanredor.android.utils.OPDSUtilities
import com.lanredor.server.CatalogServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Base of the screen tests: the stand-in catalog server on a free port, and waiting for and reading screens. */
abstract class ServerTest {

    protected lateinit var server: CatalogServer
    /** What the app's threads and coroutines threw and nothing caught: the process would have crashed. */
    private val crashes = mutableListOf<Throwable>()
    protected val app get() = ApplicationProvider.getApplicationContext<DeApplication>()

    @Before
    fun startServer() {
        // Lifecycle's shared AndroidViewModelFactory and the app's OPDSUtilities keep the first Application or
        // context they are given, an earlier test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        OPDSUtilities::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        forgetEarlierScreens()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        server = CatalogServer().start()
        // The credential store outlives each test too, and an earlier server may have had the same port.
        listOf("auth.json", "auth-empty.json", "auth-token.json").forEach { AuthenticationCredentialsDao(app).deleteCredentials(server.baseUrl + it) }
        System.setProperty(BrandingConfig.SERVER_URL_PROPERTY, server.baseUrl)
    }

    @After
    fun stopServer() {
        // The database outlives each test's application: every test leaves it empty. Emptied here, not when the
        // next test starts, so the screens this test left behind react to it on this test's main looper.
        Thread { CantookDatabase.getInstance(app).clearAllTables() }.apply { start() }.join()
        server.stop()
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(emptyList<Throwable>(), crashes)
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper while background work runs, until [value] is not null (at most 15 s). */
    protected fun <T> poll(value: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            value()?.let { return it }
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    protected fun waitFor(condition: () -> Boolean) {
        poll { condition().takeIf { it } }
    }

    /** Lets feeds load and the main looper run what they post, for about a second. */
    protected fun settle() {
        repeat(20) {
            idle()
            Thread.sleep(50)
        }
    }

    @Suppress("UNCHECKED_CAST")
    protected fun <T : Activity> show(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get().also { idle() }

    /** The next activity started, waited for. */
    protected fun nextStarted(): Intent = poll { shadowOf(app).nextStartedActivity }

    protected fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    protected fun texts(activity: Activity) = texts(activity.window.decorView)

    protected fun find(view: View, text: String): TextView? = when {
        view is TextView && view.isShown && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** An account for the server's authentication [document], stored with the right credentials when [signedIn]. */
    protected fun account(title: String, document: String = "auth.json", signedIn: Boolean = true): Authentication {
        val id = server.baseUrl + document
        if (signedIn) AuthenticationCredentialsDao(app).saveCredentials(AuthenticationCredentials.Basic(CatalogServer.USER, CatalogServer.PASSWORD), id)
        val authentication = Authentication(identifier = id, title = title, type = "http://opds-spec.org/auth/basic")
        return authentication.copy(id = runBlocking { CantookDatabase.getInstance(app).authenticationDao().insertAuthentication(authentication) }.toInt())
    }

    /** Waits until [text] shows in [activity], and taps it or the row that holds it. */
    protected fun click(activity: Activity, text: String) {
        var view: View = poll { find(activity.window.decorView, text) }
        while (!view.isClickable && view.parent is View) view = view.parent as View
        view.performClick()
        idle()
    }
}

/**
 * AppCompat keeps every screen of the JVM's earlier tests, and a night-mode change would recreate them
 * on a main looper they no longer belong to.
 */
fun forgetEarlierScreens() =
    (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
