package com.lanredor.android.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.lanredor.android.utils.AppLogger
import com.lanredor.android.widgets.LoadingPage
import g.b.t0.b
import g.b.t0.c

abstract class BaseFragment<T : m.a.a.a.a.a<*>> : Fragment(), e.c.a.a.a, e.c.a.a.b {

    lateinit var mPresenter: T
    var loadingPage: LoadingPage? = null
    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets this fragment add items to the host's options menu.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // initViews must assign mPresenter before it is used on the next line.
        initViews()
        mPresenter.P(this)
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
        if (compositeDisposable.j()) {
            compositeDisposable.q()
        }
        // mPresenter is only set in onCreateView, which may never run, for example when the
        // fragment is destroyed before it shows a view.
        if (::mPresenter.isInitialized)
            mPresenter.Q()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AppLogger.d("onViewCreated===================")
        // loadingPage exists by now, so v() inside showLoading cannot hit a null page.
        showLoading()
    }

    override fun q(disposable: c) {
        compositeDisposable.b(disposable)
    }

    val compositeDisposable = b()

    override fun v(state: Int) {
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
        var getView = viewCache?.get(viewId)
        if (getView == null) {
            // Before the view exists or after it is destroyed, this returns null and caches
            // nothing.
            getView = view?.findViewById<View>(viewId) ?: return null
            viewCache!![viewId] = getView
        }
        return getView
    }

    abstract fun getLayoutId(): Int

    abstract fun initViews()

    abstract fun setupContent()

    open fun showLoading() {
        v(1006)
    }
}
