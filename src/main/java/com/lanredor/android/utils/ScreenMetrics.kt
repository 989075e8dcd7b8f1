/*
 * Computes screen sizes and pixel/dp conversions from a singleton that keeps the caller's
 * application context, stored by getInstance before any method can run. Conversions round to the
 * nearest integer using the display density. Bar heights come from the theme's action bar size or
 * from system dimension resources, falling back to 0. getContentWidth combines the pixel width,
 * the dp width and the action bar height to subtract side margins that grow with screen width.
 */
package com.lanredor.android.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.WindowManager
import com.lanredor.android.R

class ScreenMetrics private constructor(){

    companion object {
        private var instance: ScreenMetrics? = null
        @SuppressLint("staticFieldLeak")
        private var appContext: Context? = null

        fun getInstance(context: Context): ScreenMetrics {

            // Replaced on every call, so the metrics always come from the most recent caller's
            // application context.
            appContext = context.applicationContext;

            if (instance == null) {
                synchronized(ScreenMetrics::class.java) {
                    if (instance == null) {
                        instance = ScreenMetrics()
                    }
                }
            }
            return instance!!
        }
    }

    fun dpToPx(dp: Int): Int {
        // Adding 0.5 before truncation rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5 =
        // 28.0, so 28 px.
        return (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(), appContext!!.resources.displayMetrics
        ) + 0.5).toInt()
    }

    fun getActionBarHeight(): Int {
        var actionBarHeight = 0
        val tv = TypedValue()
        // When the theme does not resolve actionBarSize the height stays 0, which also removes the
        // margins in getContentWidth.
        if (appContext!!.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight =
                TypedValue.complexToDimensionPixelSize(tv.data, appContext!!.resources.displayMetrics)
        }
        return actionBarHeight
    }

    fun getContentWidth(): Int {

        // Each dp-width step doubles the action bar height once more per side: 2, 4, 6 or 8 times.
        // Example: 1080 px at density 2.625 is 411 dp, the first bucket; a 147 px action bar then
        // gives 1080 - 294 = 786.
        return when (getScreenWidthDp()) {
            in Int.MIN_VALUE..959 -> {
                getScreenWidth() - (getActionBarHeight() * 1 * 2)
            }
            in 960..1279 -> {
                getScreenWidth() - (getActionBarHeight() * 2 * 2)
            }
            in 1280..1439 -> {
                getScreenWidth() - (getActionBarHeight() * 3 * 2)
            }
            in 1440..Int.MAX_VALUE -> {
                getScreenWidth() - (getActionBarHeight() * 4 * 2)
            }
            else -> {
                -1
            }
        }
    }

    fun getNavigationBarHeight(): Int {
        var navigationBarHeight = 0
        val resources = appContext!!.resources
        // getIdentifier returns 0 when the system has no such dimension, leaving the height at 0.
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            navigationBarHeight = resources.getDimensionPixelSize(resourceId)
        }
        return navigationBarHeight
    }

    fun getScreenWidth(): Int {
        val displayMetrics = DisplayMetrics()
        val wm = appContext!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The Point only carries width and height; this returns x, and getScreenHeight returns y
        // the same way.
        wm.defaultDisplay.getMetrics(displayMetrics)
        val point = Point(displayMetrics.widthPixels, displayMetrics.heightPixels)
        return point.x
    }

    fun getScreenWidthDp(): Int {
        return pxToDp(getScreenWidth().toFloat())
    }

    fun getScreenHeight(): Int {
        val displayMetrics = DisplayMetrics()
        val wm = appContext!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(displayMetrics)
        val point = Point(displayMetrics.widthPixels, displayMetrics.heightPixels)
        return point.y
    }

    fun getStatusBarHeight(): Int {
        var statusBarHeight = 0
        val resources = appContext!!.resources
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            statusBarHeight = appContext!!.resources.getDimensionPixelSize(resourceId)
        }
        return statusBarHeight
    }

    fun isLandscape(): Boolean {
        return appContext!!.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    fun isTablet(): Boolean {
        // Reads an app boolean resource, so the answer depends on which resource qualifiers match
        // the current configuration.
        return appContext!!.resources.getBoolean(R.bool.isTablet)
    }

    fun pxToDp(pxValue: Float): Int {
        val displayMetrics = appContext!!.resources.displayMetrics
        // Rounds like dpToPx: 1080 px at density 2.625 is 411.43 + 0.5 = 411.93, truncated to 411.
        return (pxValue / displayMetrics.density + 0.5f).toInt()
    }
}
