package com.lanredor.android.ui.common

/**
 * A screen part that gets the first chance to handle Up; it returns true when it handled it.
 */
interface NavigateUpHandler {
    fun handleNavigateUp(): Boolean
}
