/*
 * Activity base with a search toolbar that has two modes. In edit mode the search field is shown,
 * with a clear button that appears only while there is text. In title mode the submitted query is
 * shown as a title beside a search icon. setupContent wires the toolbar, inflates the subclass
 * layout into the content frame and attaches every listener. Submitting a non-empty query switches
 * to title mode and calls onSearch, while tapping the title or the icon returns to edit mode and
 * calls onSearchClick. refreshViewMode keeps a toggle menu item in step with a stored
 * cover-or-list preference.
 */
package com.lanredor.android.ui.base

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.lanredor.android.R
import com.lanredor.android.utils.KeyboardUtils
import com.lanredor.android.utils.PreferenceStore
import mvp.android.arch.base.presenter.BasePresenter

abstract class BaseSearchActivity<T : BasePresenter<*>> : BaseActivity<T>() {

  lateinit var mToggleMenuItem: MenuItem

  override fun getLayoutId(): Int {
    return R.layout.app_bar_base_search
  }

  override fun setupContent() {
    // The toolbar becomes the action bar with its home button and title hidden; the back image
    // below finishes the activity instead.
    setSupportActionBar(findCachedView(R.id.toolbar) as Toolbar)
    supportActionBar!!.run {
      setDisplayShowHomeEnabled(false)
      setDisplayHomeAsUpEnabled(false)
      setDisplayShowTitleEnabled(false)
    }

    layoutInflater.inflate(getContentLayoutId(), findCachedView(R.id.content) as FrameLayout)

    (findCachedView(R.id.iv_back) as ImageView).setOnClickListener {
      KeyboardUtils.hideKeyboard(this)
      finish()
    }
    (findCachedView(R.id.iv_clear) as ImageView).setOnClickListener {
      (findCachedView(R.id.edt_search) as EditText).setText("")
      (findCachedView(R.id.iv_clear) as ImageView).visibility = View.GONE
    }
    (findCachedView(R.id.edt_search) as EditText).requestFocus()
    (findCachedView(R.id.edt_search) as EditText).setOnEditorActionListener(
        object : TextView.OnEditorActionListener {
          // Returns true for every action, so the editor treats all of them as handled, including
          // non-search actions and empty submits.
          override fun onEditorAction(textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
              val search = textView.text.toString()
              // An empty query changes nothing and the keyboard stays open; pressing search on a
              // blank field does nothing.
              if (!TextUtils.isEmpty(search)) {
                (findCachedView(R.id.tv_title) as TextView).text = search
                (findCachedView(R.id.edt_search) as EditText).visibility = View.GONE
                (findCachedView(R.id.iv_clear) as ImageView).visibility = View.GONE
                (findCachedView(R.id.iv_search) as ImageView).visibility = View.VISIBLE
                (findCachedView(R.id.iv_search) as ImageView).clearFocus()
                (findCachedView(R.id.tv_title) as TextView).visibility = View.VISIBLE
                // onSearch runs after the views have switched to title mode, so the subclass sees
                // the final toolbar state.
                onSearch(search)
                KeyboardUtils.hideKeyboard(this@BaseSearchActivity)
              }
            }
            return true
          }
        })

    (findCachedView(R.id.edt_search) as EditText).addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {

      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

      }

      // Keeps the clear button in step with the text; clearing through iv_clear also runs this and
      // hides the button again.
      override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
        if (TextUtils.isEmpty(charSequence)) {
          (findCachedView(R.id.iv_clear) as ImageView).visibility = View.GONE
        } else {
          (findCachedView(R.id.iv_clear) as ImageView).visibility = View.VISIBLE
        }
      }
    })

    (findCachedView(R.id.iv_search) as ImageView).setOnClickListener {
      (findCachedView(R.id.tv_title) as TextView).visibility = View.GONE
      (findCachedView(R.id.iv_search) as ImageView).visibility = View.GONE
      (findCachedView(R.id.iv_filter) as ImageView).visibility = View.GONE
      // On entering edit mode, the clear button is shown only if text from an earlier search is
      // still in the field.
      if (TextUtils.isEmpty((findCachedView(R.id.edt_search) as EditText).text.toString())) {
        (findCachedView(R.id.iv_clear) as ImageView).visibility = View.GONE
      } else {
        (findCachedView(R.id.iv_clear) as ImageView).visibility = View.VISIBLE
      }
      (findCachedView(R.id.edt_search) as EditText).visibility = View.VISIBLE
      (findCachedView(R.id.edt_search) as EditText).requestFocus()
      onSearchClick()
      KeyboardUtils.showKeyboard(this@BaseSearchActivity)
    }
    (findCachedView(R.id.tv_title) as TextView).setOnClickListener {
      (findCachedView(R.id.tv_title) as TextView).visibility = View.GONE
      (findCachedView(R.id.iv_search) as ImageView).visibility = View.GONE
      (findCachedView(R.id.iv_filter) as ImageView).visibility = View.GONE
      // This is the same switch to edit mode as for the search icon, so tapping either one gives
      // the same result.
      if (TextUtils.isEmpty((findCachedView(R.id.edt_search) as EditText).text.toString())) {
        (findCachedView(R.id.iv_clear) as ImageView).visibility = View.GONE
      } else {
        (findCachedView(R.id.iv_clear) as ImageView).visibility = View.VISIBLE
      }
      (findCachedView(R.id.edt_search) as EditText).visibility = View.VISIBLE
      (findCachedView(R.id.edt_search) as EditText).requestFocus()
      onSearchClick()
      KeyboardUtils.showKeyboard(this@BaseSearchActivity)
    }
    // Together with the earlier requestFocus, this opens the keyboard on the search field as soon
    // as the content is set up.
    KeyboardUtils.showKeyboard(this)
  }

  abstract fun getContentLayoutId(): Int

  fun setToolbarTitle(title: String) {
    (findCachedView(R.id.toolbar) as Toolbar).title = title
  }

  /**
   * The menu title names the mode to switch to. The preference defaults to cover view. For
   * example, if the stored value is true, the title reads use_list_view, and with
   * needResetRecyclerView the method calls onCoverViewChanged(false), stores false and the title
   * reads use_cover_view.
   */
  fun refreshViewMode(needResetRecyclerView: Boolean) {
    if (mToggleMenuItem != null) {
      val isCoverView =
        PreferenceStore.getInstance(this).getBoolean("book_shelf_use_cover_view", true)
      mToggleMenuItem.setTitle(if (isCoverView != needResetRecyclerView) R.string.use_list_view else R.string.use_cover_view)
      // The callback runs before the new value is stored, so if it reads the preference it still
      // gets the old mode.
      if (needResetRecyclerView) {
        onCoverViewChanged(!isCoverView)
        PreferenceStore.getInstance(this).putBoolean("book_shelf_use_cover_view", !isCoverView)
      }
    }
  }

  /**
   * Empty by default, so only subclasses that override it react to a change of mode.
   */
  open fun onCoverViewChanged(useCoverView: Boolean) {}

  abstract fun onSearch(searchString: String)

  abstract fun onSearchClick()

  /**
   * Only the home item is handled here, and it finishes the activity; every other item goes to the
   * superclass.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == android.R.id.home) {
      finish()
      return true
    }
    return super.onOptionsItemSelected(item)
  }

  private var viewCache: HashMap<Int, View?>? = null

  override fun clearViewCache() {
    viewCache?.clear()
  }

  /**
   * Uses its own map, separate from BaseActivity's private one, so clearViewCache here clears only
   * this cache.
   */
  override fun findCachedView(viewId: Int): View? {
    if (viewCache == null) {
      viewCache = HashMap()
    }
    var cachedView = viewCache?.get(viewId)
    if (cachedView == null) {
      cachedView = findViewById(viewId)
      viewCache!![viewId] = cachedView
    }
    return cachedView
  }

}
