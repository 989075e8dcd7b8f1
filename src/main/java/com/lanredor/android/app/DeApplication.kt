/*
 * Sets up the process at start: it keeps itself as the shared instance, plants one debug logging
 * tree, applies the saved theme and follows which activity is resumed. The current activity is
 * held weakly, so a screen that is gone can still be freed. The nested EventBus passes calls to
 * greenrobot's default bus. Its register and unregister can be called more than once without
 * error, and register skips classes with no @Subscribe methods.
 */
package com.lanredor.android.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.preference.PreferenceManager
import com.lanredor.android.utils.ThemeHelper
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber
import java.lang.ref.WeakReference

class DeApplication : Application() {

    private var currentActivity: WeakReference<Activity>? = null

    override fun onCreate() {
        super.onCreate()
        // Set before anything else, because getInstance reads a lateinit field and throws if it is
        // called before onCreate.
        instance = this
        // Without this check, a second DebugTree would log each line twice.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        // When no "themePref" is saved, THEME_DEFAULT applies.
        ThemeHelper.applyTheme(PreferenceManager.getDefaultSharedPreferences(this).getString("themePref", null) ?: ThemeHelper.THEME_DEFAULT)
        // The resumed activity is the one dialogs started from outside a screen attach to.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                currentActivity = WeakReference(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                // A new activity can resume before the old one is destroyed, so only the tracked
                // one clears the field; destroying the older one keeps the new reference.
                if (currentActivity?.get() === activity) currentActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    /**
     * Null before any resume, after the tracked activity is destroyed, or once it has been
     * collected.
     */
    fun getCurrentActivity(): Activity? = currentActivity?.get()

    companion object {
        private lateinit var instance: DeApplication

        fun getInstance(): DeApplication = instance
    }

    /**
     * greenrobot's default bus for the base screens. A screen without @Subscribe methods is left
     * off it, where greenrobot would throw.
     */
    object EventBus {
        private val bus get() = org.greenrobot.eventbus.EventBus.getDefault()

        fun getDefault() = this

        fun register(subscriber: Any) {
            // Checking isRegistered first means a second register call changes nothing.
            if (!bus.isRegistered(subscriber) && hasSubscriberMethods(subscriber.javaClass)) bus.register(subscriber)
        }

        fun unregister(subscriber: Any) {
            // A subscriber that register skipped, or one already removed, is ignored here.
            if (bus.isRegistered(subscriber)) bus.unregister(subscriber)
        }

        /**
         * Walks up from the class and stops at the first class whose name starts with android or
         * java. For a screen built on AppCompatActivity, its own classes are checked, but androidx
         * and everything above it are not.
         */
        private fun hasSubscriberMethods(type: Class<*>): Boolean =
            generateSequence<Class<*>>(type) { it.superclass }
                .takeWhile { !it.name.startsWith("android") && !it.name.startsWith("java") }
                .any { c -> c.declaredMethods.any { it.isAnnotationPresent(Subscribe::class.java) } }
    }
}
