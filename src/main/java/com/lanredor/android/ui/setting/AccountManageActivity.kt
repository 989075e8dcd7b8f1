/*
 * Shows the stored Authentication entries in a list and opens a profile page for the one tapped.
 * showLoading turns the presenter's stream into LiveData tied to this activity, and each emission
 * replaces the list the adapter shows. Tapping an item fetches its document on lifecycleScope: on
 * success it opens UserProfileActivity, on failure it shows an error toast and logs. The
 * two-thread dispatcher is closed in onDestroy.
 */
package com.lanredor.android.ui.setting

import android.content.Context
import android.content.Intent
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import com.lanredor.android.R
import com.lanredor.android.data.database.bean.Authentication
import com.lanredor.android.presenter.AuthenticationContract
import com.lanredor.android.presenter.impl.AuthenticationPresenterImpl
import com.lanredor.android.ui.adapters.ListAdapter
import com.lanredor.android.ui.base.BaseToolbarActivity
import com.lanredor.android.utils.ToastHelper
import com.lanredor.android.widgets.STATE_SUCCESS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext
import org.readium.r2.shared.opds.ParseData
import org.readium.r2.shared.publication.Link
import timber.log.Timber
import kotlin.coroutines.CoroutineContext

/**
 * 账号管理页面
 */
class AccountManageActivity : BaseToolbarActivity<AuthenticationPresenterImpl>(),
    AuthenticationContract.AuthenticationView, CoroutineScope {

    /**
     * 适配器
     */
    private val adapter = ListAdapter(AuthenticationAdapter(ItemActionListener()))
    /**
     * Calls findViewById on every access, so it only resolves once the content layout is set, as
     * it is by setupContent.
     */
    private val recyclerView get() = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)

    /**
     * Owned by this activity and closed in onDestroy, so it must not be used after that.
     */
    val backgroundDispatcher = newFixedThreadPoolContext(2, "bg")

    /**
     * The same list instance is handed to the adapter on every emission.
     */
    var authentications: MutableList<Authentication> = mutableListOf()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    override fun initViews() {
        // showLoading reads presenter, so it must be assigned before loading starts.
        presenter = AuthenticationPresenterImpl()
    }

    override fun setupContent() {
        super.setupContent()
        setTitle(getString(R.string.account_management))
        recyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(mContext)
        recyclerView.itemAnimator = androidx.recyclerview.widget.DefaultItemAnimator()
        recyclerView.adapter = adapter
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_account_manage
    }

    override fun onDestroy() {
        super.onDestroy()
        backgroundDispatcher.close()
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, AccountManageActivity::class.java))
        }
    }

    override fun showLoading() {
        setLoadingState(STATE_SUCCESS)
        // Observed with this activity as owner, so updates arrive only while it is active and stop
        // on destroy.
        presenter.getAuthentications(this).asLiveData().observe(this) { list ->
            authentications.clear()
            authentications.addAll(list)
            adapter.setItems(authentications)
        }
    }

    override fun showLoadingIndicator() {

    }

    override fun hideLoading() {

    }

    override fun showShelfFeed(feed: ParseData?, moreLink: Link, title: String) {

    }

    override fun onShelfError() {
    }

    override fun onAuthenticationSelected(authentication: Authentication) {
    }

    override fun onAuthenticationAdded() {
    }

    override fun onAuthenticationDeleted(authentication: Authentication) {
    }

    override fun onDeleteError() {

    }

    /**
     * 列表点击事件监听
     */
    private inner class ItemActionListener : AuthenticationAdapter.OnItemClickListener {

        override fun onItemClick(authentication: Authentication) {
            // Launched in lifecycleScope so the fetch is cancelled if the activity is destroyed.
            lifecycleScope.launch {
                // onSuccess and onFailure run on the same result, so exactly one branch runs.
                authentication.fetchDocument(this@AccountManageActivity).apply {
                    onSuccess {
                        UserProfileActivity.start(this@AccountManageActivity, it, authentication.title)
                    }
                }.onFailure {
                    // Shows the error with the generic HTTP message resource as fallback text.
                    ToastHelper.showError(
                        this@AccountManageActivity,
                        it,
                        R.string.r2_shared_http_exception_other
                    )
                    Timber.e(it)
                }
            }
        }
    }
}
