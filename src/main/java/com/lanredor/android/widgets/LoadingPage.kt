package com.lanredor.android.widgets

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.lanredor.android.R

/**
 * The root view of the base screens. It shows a progress bar while loading, a retry message on
 * error, and the screen's content in [STATE_SUCCESS]: the content layout is inflated and set up the
 * first time that state is shown.
 */
private const val STATE_LOADING = 1001
private const val STATE_ERROR = 1002
const val STATE_SUCCESS = 1006

abstract class LoadingPage(context: Context) : FrameLayout(context) {

    private var state = STATE_LOADING
    private var contentView: View? = null
    private val loadingView = ProgressBar(context)
    private val errorView = TextView(context)

    init {
        addView(loadingView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        errorView.setText(R.string.loading_failed)
        errorView.gravity = Gravity.CENTER
        // Retrying goes back to loading and asks the screen to load again.
        errorView.setOnClickListener {
            setState(STATE_LOADING)
            refreshView()
            onShowLoading()
        }
        addView(errorView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        refreshView()
    }

    fun setState(state: Int) {
        this.state = state
    }

    fun refreshView() {
        loadingView.visibility = if (state == STATE_LOADING) View.VISIBLE else View.GONE
        errorView.visibility = if (state == STATE_ERROR) View.VISIBLE else View.GONE
        if (state == STATE_SUCCESS && contentView == null) {
            contentView = LayoutInflater.from(context).inflate(getLayoutId(), this, false)
            addView(contentView)
            onSetupContent()
        }
        contentView?.visibility = if (state == STATE_SUCCESS) View.VISIBLE else View.GONE
    }

    abstract fun getLayoutId(): Int

    abstract fun onSetupContent()

    abstract fun onShowLoading()
}
