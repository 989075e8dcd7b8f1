/*
 * Checks TimeFormatter's English output on the Robolectric context: duration text with at most two
 * units, expiry text and checks measured from the current time, compact countdowns, time-left
 * phrases, and date formatting that shows only a year in one case.
 */
package com.lanredor.android.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.DateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TimeFormatterTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun formatDuration() {
        // 3 days and 2 h prints days only, while 1 day, 2 h, 3 min, 4 s keeps the hours. Likewise
        // 5 h 10 min drops the minutes but 2 h 5 min keeps them, and seconds never appear.
        assertEquals("3 days", TimeFormatter.formatDuration(3 * 86400L + 7200, context))
        assertEquals("1 day, 2 h", TimeFormatter.formatDuration(93784, context))
        assertEquals("5 h", TimeFormatter.formatDuration(5 * 3600L + 600, context))
        assertEquals("2 h, 5 min", TimeFormatter.formatDuration(2 * 3600L + 300, context))
        // Anything under a minute rounds down to 0 min.
        assertEquals("0 min", TimeFormatter.formatDuration(59, context))
        try {
            // A negative duration is rejected with IllegalArgumentException.
            TimeFormatter.formatDuration(-1, context)
            throw AssertionError("negative duration formatted")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test
    fun expiry() {
        // The future offsets carry an extra minute, so time passing during the test cannot tip a
        // result over a unit boundary.
        val now = System.currentTimeMillis()
        assertEquals("Expired", TimeFormatter.formatTimeUntilExpiry(Date(now - 1000), context))
        assertEquals("2 days", TimeFormatter.formatTimeUntilExpiry(Date(now + 2 * 86400_000L + 60_000), context))
        assertTrue(TimeFormatter.isExpired(Date(now - 1000)))
        assertFalse(TimeFormatter.isExpired(Date(now + 60_000)))
        // A null date counts as not expired.
        assertFalse(TimeFormatter.isExpired(null))
    }

    @Test
    fun countdownAndTimeLeft() {
        // Minutes print with two digits, and seconds show only under a minute, so 0 gives 00m.
        // 3725 s is 1 h 2 min 5 s and prints 01H:02m, without the seconds.
        assertEquals(listOf("00m", "45s", "02m", "01H:02m"), listOf(0L, 45L, 125L, 3725L).map { TimeFormatter.formatCountdown(it) })
        // A negative value gives 00min without "left". Under a minute seconds are shown, and above
        // that hours and minutes.
        assertEquals(
            listOf("00min", "45 s left", "2 min left", "1 h 2 min left"),
            listOf(-5L, 45L, 125L, 3725L).map { TimeFormatter.formatTimeLeft(it, context) }
        )
    }

    @Test
    fun formatDate() {
        // 2020-01-01T00:00:00Z: a year-only date
        assertEquals("2020", TimeFormatter.formatDate(Date(1577836800000L)))
        // Noon that day and a mid-year instant are not year-only, so they get the short date form.
        // The expected text comes from DateFormat, so the check holds in any default locale.
        val noon = Date(1577836800000L + 12 * 3600_000L)
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(noon), TimeFormatter.formatDate(noon))
        val june = Date(1591012800000L)
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(june), TimeFormatter.formatDate(june))
    }
}
