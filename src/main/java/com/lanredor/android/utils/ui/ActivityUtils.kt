package com.lanredor.android.utils.ui

import androidx.activity.ComponentActivity

object ActivityUtils {

    /**
     * Listeners are told of a change only while the activity is neither finishing nor destroyed.
     */
    fun shouldNotify(activity: ComponentActivity): Boolean {
        return !activity.isFinishing && !activity.isDestroyed
    }
}
