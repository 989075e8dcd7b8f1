package com.lanredor.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.lanredor.android.app.DeApplication
import com.lanredor.android.bean.config.BrandingConfig
import com.lanredor.android.ui.MainActivity
import com.lanredor.android.ui.onboarding.OnboardingActivity
import com.lanredor.server.CatalogServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app the way a launcher does, beside the stand-in catalog server: the manifest's
 * launcher intent, the splash's two seconds, then each activity started, printing what each
 * screen shows. The README's start command runs [start].
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private lateinit var server: CatalogServer
    private val app get() = ApplicationProvider.getApplicationContext<DeApplication>()

    @Before
    fun startServer() {
        server = CatalogServer().start()
        System.setProperty(BrandingConfig.SERVER_URL_PROPERTY, server.baseUrl)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** First start: onboarding, its steps skipped and done; a later start: the main screen. */
    @Test
    fun start() {
        println("== first start")
        val onboarding = launch()
        assertTrue(onboarding is OnboardingActivity)
        for (step in listOf("Skip", "Done")) {
            click(onboarding, step)
        }
        val main = follow(onboarding)
        assertTrue(main is MainActivity)
        println("== later start")
        assertTrue(launch() is MainActivity)
    }

    private fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = show(intent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return follow(splash)
    }

    /** Shows each activity the given one starts, until none is started; returns the last. */
    private fun follow(from: Activity): Activity {
        var current = from
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: return current
            if (next.component == null) println("  starts: $next") else current = show(next)
        }
    }

    private fun show(intent: Intent): Activity {
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        settle()
        val title = (activity as? AppCompatActivity)?.supportActionBar?.title ?: activity.title
        println("[${activity.javaClass.simpleName}] title: $title")
        println("  shows: " + texts(activity.window.decorView).joinToString(" | "))
        return activity
    }

    /** Lets the feeds load from the server and the main looper run what they post. */
    private fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun click(activity: Activity, text: String) {
        val button = find(activity.window.decorView, text)
        assertEquals(text, button?.text?.toString())
        button!!.performClick()
        settle()
        println("[${activity.javaClass.simpleName}] after $text: " + texts(activity.window.decorView).joinToString(" | "))
    }

    private fun find(view: View, text: String): TextView? = when {
        view is TextView && view.isShown && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }
}
