/*
 * Formats durations, countdowns, time left and dates for display, taking localized templates from
 * string resources wherever a Context is passed. formatTimeUntilExpiry and isExpired compare a
 * date with the current system clock. formatTimeUntilExpiry passes positive seconds on to
 * formatDuration, which picks how many units to show from the size of the value.
 */
package com.lanredor.android.utils

import android.annotation.SuppressLint
import android.content.Context
import com.lanredor.android.R
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.floor

object TimeFormatter {

    @SuppressLint("ConstantLocale")
    private val DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"

    @SuppressLint("ConstantLocale")
    private val DATE_FORMAT = "yyyy-MM-dd"

    /**
     * Larger durations show coarser units: two or more days show days only, one day shows days and
     * hours, three or more hours show hours only, one to three hours show hours and minutes, and
     * anything less shows minutes only. For 93,784 seconds, days = 1 and the remainder is 7,384,
     * so hours = 2 and the day and hour templates are joined with ", ".
     */
    fun formatDuration(secondsValue: Long, context: Context): String {
        // A negative value throws IllegalArgumentException.
        require(secondsValue >= 0)

        val oneMinute = 60L
        val oneHour = oneMinute * 60
        val oneDay = oneHour * 24

        var remainder = secondsValue.toDouble()
        val days = floor(remainder / oneDay).toLong()
        remainder -= days * oneDay
        val hours = (floor(remainder / oneHour) % 24.0).toLong()
        remainder -= hours * oneHour
        val minutes = (floor(remainder / oneMinute) % 60.0).toLong()

        return when {
            days >= 2 -> {
                String.format(
                    Locale.getDefault(),
                    context.getString(R.string.time_days),
                    days
                )
            }
            days >= 1 -> {
                String.format(
                    Locale.getDefault(),
                    context.getString(R.string.time_day),
                    days
                ) + ", " + String.format(
                    Locale.getDefault(),
                    context.getString(R.string.time_hr),
                    hours
                )
            }
            hours >= 3 -> {
                String.format(
                    Locale.getDefault(),
                    context.getString(R.string.time_hr),
                    hours
                )
            }
            hours >= 1 -> {
                String.format(
                    Locale.getDefault(),
                    context.getString(R.string.time_hr),
                    hours
                ) + ", " + String.format(
                    Locale.getDefault(),
                    context.getString(R.string.time_min),
                    minutes
                )
            }
            else -> {
                String.format(
                    Locale.getDefault(),
                    context.getString(R.string.time_min),
                    minutes
                )
            }
        }
    }

    fun formatTimeUntilExpiry(expires: Date, context: Context): String {
        // Integer division truncates, so less than one second left gives 0 and reads as expired.
        val seconds = ((expires.time - System.currentTimeMillis()) / 1_000)
        return when {
            seconds <= 0 -> context.getString(R.string.expired)
            else -> formatDuration(seconds, context)
        }
    }

    /**
     * Under a minute shows two-digit seconds, under an hour whole minutes, and above that hours
     * and minutes. For example, 3,725 seconds gives "01H:02m". Zero or negative gives "00m".
     */
    fun formatCountdown(seconds: Long): String {
        return when {
            seconds <= 0 -> "00m"
            seconds < 60 -> String.format(Locale.getDefault(), "%02ds", seconds % 60)
            seconds < 3600 -> String.format(Locale.getDefault(), "%02dm", seconds / 60)
            else -> String.format(
                Locale.getDefault(),
                "%02dH:%02dm",
                seconds / 3600,
                ((seconds % 3600) / 60)
            )
        }
    }

    /**
     * Uses the same thresholds as formatCountdown but takes its templates from resources. The hour
     * template receives two arguments, hours and then the minutes left over.
     */
    fun formatTimeLeft(seconds: Long, context: Context): String {
        return when {
            seconds <= 0 -> "00min"
            seconds < 60 -> String.format(
                Locale.getDefault(),
                context.getString(R.string.time_left_for_s),
                seconds % 60
            )
            seconds < 3600 -> String.format(
                Locale.getDefault(),
                context.getString(R.string.time_left_for_m),
                seconds / 60
            )
            else -> String.format(
                Locale.getDefault(),
                context.getString(R.string.time_left_for_h),
                seconds / 3600, ((seconds % 3600) / 60)
            )
        }
    }

    /**
     * Midnight UTC on January 1 is taken to mean a year-only value, so 2020-01-01T00:00:00Z gives
     * "2020". Milliseconds are not checked. Every other date uses the locale's short style, which
     * formats in the default time zone rather than UTC.
     */
    fun formatDate(date: Date): String {
        var calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.time = date
        if (calendar.get(Calendar.MONTH) == Calendar.JANUARY &&
            calendar.get(Calendar.DAY_OF_MONTH) == 1 &&
            calendar.get(Calendar.HOUR_OF_DAY) == 0 &&
            calendar.get(Calendar.MINUTE) == 0 &&
            calendar.get(Calendar.SECOND) == 0
        ) {
            // If only the year is mentioned, do not try to format it as a full date
            return calendar.get(Calendar.YEAR).toString()
        } else {
            return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(date)
        }
    }

    /**
     * Null means no expiry and gives false. An expiry equal to the current millisecond already
     * counts as expired.
     */
    fun isExpired(expires: Date?): Boolean {
        if (expires == null) return false
        return expires.time <= System.currentTimeMillis()
    }
}
