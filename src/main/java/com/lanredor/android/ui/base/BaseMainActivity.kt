/*
 * Activity base with a fixed layout that holds a contentLayout frame. setupContent inflates the
 * subclass's own layout into that frame, and the class is a coroutine scope on the main thread.
 */
package com.lanredor.android.ui.base

import android.view.View
import android.widget.FrameLayout
import com.lanredor.android.R
import com.tbruyelle.rxpermissions2.RxPermissions
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import mvp.android.arch.base.presenter.BasePresenter

abstract class BaseMainActivity<T : BasePresenter<*>> : BaseActivity<T>(), CoroutineScope {
  override val coroutineContext: CoroutineContext
    get() = Dispatchers.Main

  var permissionChecker: RxPermissions? = null

  abstract fun getContentLayoutId(): Int

  override fun getLayoutId(): Int {
    return R.layout.activity_base_navigation
  }

  override fun setupContent() {
    // findCachedView must resolve contentLayout to a FrameLayout here, or the cast throws.
    layoutInflater.inflate(getContentLayoutId(), findCachedView(R.id.contentLayout) as FrameLayout)
  }

  override fun onBackPressed() {
    super.onBackPressed()
  }

  /**
   * This map is separate from the private one in BaseActivity, so the overrides below cache and
   * clear only this map.
   */
  private var viewCache: HashMap<Int, View?>? = null

  override fun clearViewCache() {
    viewCache?.clear()
  }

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
