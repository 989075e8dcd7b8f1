/*
 * Gives activities a shared toolbar shell: setupContent makes the app bar layout's toolbar the
 * action bar with up navigation, then inflates the subclass's content layout inside it. It also
 * flips the stored shelf view mode, relabels a menu item and tells subclasses of the change.
 */
package com.lanredor.android.ui.base

import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import com.lanredor.android.R
import com.lanredor.android.utils.PreferenceStore
import mvp.android.arch.base.presenter.BasePresenter

abstract class BaseToolbarActivity<T : BasePresenter<*>> : BaseActivity<T>() {

    /**
     * Layout inflated into the content frame of the app bar layout.
     */
    abstract fun getContentLayoutId(): Int

    override fun getLayoutId() = R.layout.app_bar_base

    /**
     * Must be assigned, usually from the options menu, before updateViewModeItem runs, or the
     * lateinit access throws.
     */
    lateinit var mToggleMenuItem: MenuItem


    /**
     * Receives the new mode before it is written to the preference.
     */
    open fun onViewModeChanged(useCoverView: Boolean) {
    }

    override fun setupContent() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(true)
        }
        layoutInflater.inflate(getContentLayoutId(), findViewById<FrameLayout>(R.id.content))
    }

    fun setToolbarTitle(title: String) {
        findViewById<Toolbar>(R.id.toolbar)!!.title = title
    }

    /**
     * Stored preference defaults to true (cover view). The item's title names the mode it would
     * switch to, after the flip when reset is requested.
     */
    fun updateViewModeItem(needResetRecyclerView: Boolean) {
        val useCoverView = PreferenceStore.getInstance(this)
            .getBoolean("book_shelf_use_cover_view", true)
        // Example: stored true, no reset gives use_list_view; stored true with reset gives
        // use_cover_view, and the mode becomes list.
        mToggleMenuItem.setTitle(if (useCoverView != needResetRecyclerView) R.string.use_list_view else R.string.use_cover_view)
        if (needResetRecyclerView) {
            onViewModeChanged(!useCoverView)
            PreferenceStore.getInstance(this)
                .putBoolean("book_shelf_use_cover_view", !useCoverView)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Up finishes the activity instead of navigating to a parent.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
