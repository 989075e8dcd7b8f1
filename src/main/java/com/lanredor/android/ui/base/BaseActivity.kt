/*
 * Gives activities a shared lifecycle: onCreate registers with the app event bus, runs the
 * subclass's initViews to set up the presenter, attaches it and shows the layout from getLayoutId
 * inside a LoadingPage whose hooks call setupContent and showLoading. onDestroy unregisters from
 * the bus, disposes the subscriptions collected through addDisposable and detaches the presenter.
 * findCachedView remembers views by id until clearViewCache.
 */
package com.lanredor.android.ui.base

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.lanredor.android.app.DeApplication
import com.lanredor.android.widgets.LoadingPage
import com.lanredor.android.widgets.STATE_SUCCESS
import core.common.base.book.listener.StateListener
import core.common.base.rx.DisposableRegistry
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import mvp.android.arch.base.presenter.BasePresenter

abstract class BaseActivity<T : BasePresenter<*>> : AppCompatActivity(), DisposableRegistry, StateListener {

  lateinit var presenter: T
  var loadingPage: LoadingPage? = null
  lateinit var mContext: Context
  private var viewCache: HashMap<Int, View?>? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    mContext = this
    DeApplication.EventBus.getDefault().register(this)
    // initViews must assign presenter, because it is read right after the finishing check.
    initViews()
    // If initViews ended the activity, a blank View becomes the content and the presenter and
    // loading page are never set up.
    if (isFinishing) {
      setContentView(View(this))
      return
    }
    presenter.attachView(this)
    loadingPage = object : LoadingPage(this) {
      override fun getLayoutId(): Int {
        return this@BaseActivity.getLayoutId()
      }

      override fun onSetupContent() {
        setupContent()
      }

      override fun onShowLoading() {
        showLoading()
      }
    }
    setContentView(loadingPage)
    // The page starts in STATE_SUCCESS as soon as it is attached.
    showLoading()
  }

  override fun onDestroy() {
    super.onDestroy()
    DeApplication.EventBus.getDefault().unregister(this)
    if (!compositeDisposable.isDisposed) {
      compositeDisposable.dispose()
    }
    presenter.detachView()
  }

  override fun addDisposable(disposable: Disposable) {
    compositeDisposable.add(disposable)
  }

  /**
   * This is created with the object, so it exists before onCreate runs; once it is disposed in
   * onDestroy, it disposes anything added later.
   */
  val compositeDisposable = CompositeDisposable()

  override fun setLoadingState(state: Int) {
    loadingPage!!.setState(state)
    loadingPage!!.refreshView()
  }

  open fun showLoading() {
    setLoadingState(STATE_SUCCESS)
  }

  open fun clearViewCache() {
    viewCache?.clear()
  }

  // Looks up a view by id once and keeps it for later calls
  open fun findCachedView(viewId: Int): View? {
    if (viewCache == null) {
      viewCache = HashMap()
    }
    var cachedView = viewCache?.get(viewId)
    // A null result is stored as well, but this null test sends the next call back to
    // findViewById, so only views that were found are reused.
    if (cachedView == null) {
      cachedView = findViewById(viewId)
      viewCache!![viewId] = cachedView
    }
    return cachedView
  }

  abstract fun getLayoutId(): Int

  abstract fun initViews()

  abstract fun setupContent()
}
