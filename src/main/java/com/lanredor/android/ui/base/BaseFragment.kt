package com.lanredor.android.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.lanredor.android.utils.AppLogger
import com.lanredor.android.widgets.LoadingPage
import com.lanredor.android.widgets.STATE_SUCCESS
import core.common.base.book.listener.StateListener
import core.common.base.rx.DisposableRegistry
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import mvp.android.arch.base.presenter.BasePresenter

abstract class BaseFragment<T : BasePresenter<*>> : Fragment(), DisposableRegistry, StateListener {

    lateinit var presenter: T
    var loadingPage: LoadingPage? = null
    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets this fragment add items to the host's options menu.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // initViews must assign presenter before it is used on the next line.
        initViews()
        presenter.attachView(this)
        // activity!! throws if the fragment is not attached when the view is built.
        loadingPage = object : LoadingPage(activity!!) {
            override fun getLayoutId(): Int {
                return this@BaseFragment.getLayoutId()
            }

            override fun onSetupContent() {
                setupContent()
            }

            override fun onShowLoading() {
                showLoading()
            }
        }
        // The LoadingPage is the fragment's root view, so findCachedView searches inside it.
        return loadingPage
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        // presenter is only set in onCreateView, which may never run, for example when the
        // fragment is destroyed before it shows a view.
        if (::presenter.isInitialized)
            presenter.detachView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AppLogger.log("onViewCreated===================")
        // loadingPage exists by now, so setLoadingState inside showLoading cannot hit a null page.
        showLoading()
    }

    override fun addDisposable(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    val compositeDisposable = CompositeDisposable()

    override fun setLoadingState(state: Int) {
        loadingPage!!.setState(state)
        loadingPage!!.refreshView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy, and clearing stops a recreated view from
        // getting the old ones.
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    // Looks up a view inside the fragment's root once and keeps it for later calls
    fun findCachedView(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cachedView = viewCache?.get(viewId)
        if (cachedView == null) {
            // Before the view exists or after it is destroyed, this returns null and caches
            // nothing.
            cachedView = view?.findViewById<View>(viewId) ?: return null
            viewCache!![viewId] = cachedView
        }
        return cachedView
    }

    abstract fun getLayoutId(): Int

    abstract fun initViews()

    abstract fun setupContent()

    open fun showLoading() {
        setLoadingState(STATE_SUCCESS)
    }
}
