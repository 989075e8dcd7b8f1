package com.lanredor.android.utils

import android.util.Log

/** Debug and info messages of the app, under one tag. */
object AppLogger {
    private const val TAG = "Lanredor"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun logInfo(message: String) {
        Log.i(TAG, message)
    }
}
