/*
 * Keeps an activity's system bars in either a normal layout state or immersive fullscreen, and
 * reapplies that state when the system or the lifecycle resets it. Constructing the controller
 * registers it as a lifecycle observer. On ON_CREATE it installs a visibility listener, and on
 * ON_RESUME it reapplies the flags. updateFullscreen changes the wanted state and may notify the
 * listener.
 */
package com.lanredor.android.utils

import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.lanredor.android.utils.ui.ActivityUtils

class SystemUiController(
    private val activity: ComponentActivity,
    private var fullscreen: Boolean,
    private val listener: FullscreenListener? = null
) : LifecycleObserver {

    fun interface FullscreenListener {
        fun onFullscreenChanged(isFullscreen: Boolean)
    }

    init {
        activity.lifecycle.addObserver(this)
    }

    private fun applySystemUiFlags() {
        // Immersive flags are added on top of the layout flags, so the content layout stays the
        // same in both states.
        val flags = if (fullscreen) NORMAL_UI_FLAGS or IMMERSIVE_UI_FLAGS else NORMAL_UI_FLAGS
        activity.window.decorView.systemUiVisibility = flags
    }

    fun updateFullscreen(isFullscreen: Boolean) {
        // An unchanged state returns early: no flags are written and the listener is not called.
        if (fullscreen == isFullscreen) {
            return
        } else {
            fullscreen = isFullscreen
            applySystemUiFlags()
            // The listener is called only when this check passes; the flags have already been
            // applied either way.
            if (ActivityUtils.shouldNotify(activity)) {
                listener?.onFullscreenChanged(isFullscreen)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        activity.window.decorView.setOnSystemUiVisibilityChangeListener { uiVisibilityFlags ->
            val currentFullscreen =
                (uiVisibilityFlags and View.SYSTEM_UI_FLAG_FULLSCREEN) != 0
            // When the fullscreen bit reported by the system differs from the wanted state, for
            // example after the user reveals the bars, the wanted flags are written again.
            if (fullscreen != currentFullscreen) {
                applySystemUiFlags()
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        applySystemUiFlags()
    }

    companion object {
        /**
         * These layout flags let content draw behind the bars, so hiding or showing them does not
         * resize the content.
         */
        private const val NORMAL_UI_FLAGS =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        private const val IMMERSIVE_UI_FLAGS =
            View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE
    }
}
