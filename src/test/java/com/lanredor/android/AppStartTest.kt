package com.lanredor.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.lanredor.android.ui.MainActivity
import com.lanredor.android.ui.onboarding.OnboardingActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app the way a launcher does, beside the stand-in catalog server: the manifest's
 * launcher intent, the splash's two seconds, then each activity started, printing what each
 * screen shows. The README's start command runs [start].
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest : ServerTest() {

    /** First start: onboarding, its steps skipped and done; a later start: the main screen. */
    @Test
    fun start() {
        println("== first start")
        val onboarding = launch()
        assertTrue(onboarding is OnboardingActivity)
        for (step in listOf("Skip", "Done")) {
            tap(onboarding, step)
        }
        val main = follow(onboarding)
        assertTrue(main is MainActivity)
        println("== later start")
        assertTrue(launch() is MainActivity)
    }

    private fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = print(intent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return follow(splash)
    }

    /** Shows each activity the given one starts, until none is started; returns the last. */
    private fun follow(from: Activity): Activity {
        var current = from
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: return current
            if (next.component == null) println("  starts: $next") else current = print(next)
        }
    }

    private fun print(intent: Intent): Activity {
        val activity = show<Activity>(intent)
        settle()
        val title = (activity as? AppCompatActivity)?.supportActionBar?.title ?: activity.title
        println("[${activity.javaClass.simpleName}] title: $title")
        println("  shows: " + texts(activity.window.decorView).joinToString(" | "))
        return activity
    }

    private fun tap(activity: Activity, text: String) {
        click(activity, text)
        settle()
        println("[${activity.javaClass.simpleName}] after $text: " + texts(activity.window.decorView).joinToString(" | "))
    }
}
