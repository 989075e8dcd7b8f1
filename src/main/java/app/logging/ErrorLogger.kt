package app.logging

import timber.log.Timber

/** Logs a failure the app recovers from. */
object ErrorLogger {
    fun logError(throwable: Throwable) {
        Timber.e(throwable)
    }
}
