/*
 * Shows one saved authentication passed in through an Intent extra and lets the user remove it,
 * disconnect its stored credentials or open its bookshelf feed. start puts the Authentication
 * under the key from getExtraKey, and initViews reads it back before setupContent uses it.
 * setupContent sets the title, wires the remove and disconnect actions and decides which rows are
 * shown. Removal goes through the presenter on the background pool and ends in
 * onAuthenticationDeleted, which posts an event and closes the screen. showLoading asks the
 * presenter for the shelf, and showShelfFeed reveals the bookshelf row once a feed arrives.
 */
package com.lanredor.android.ui.setting

import android.content.Context
import android.content.Intent
import android.view.View
import com.lanredor.android.R
import com.lanredor.android.bean.event.AuthenticationDeletedEvent
import com.lanredor.android.bean.event.BookshelfRefreshEvent
import com.lanredor.android.data.database.bean.Authentication
import com.lanredor.android.presenter.AuthenticationContract
import com.lanredor.android.presenter.impl.AuthenticationPresenterImpl
import com.lanredor.android.ui.base.BaseToolbarActivity
import com.lanredor.android.ui.opds.OPDSActivity
import com.lanredor.android.ui.opds.auth.AuthenticationCredentialsDao
import com.lanredor.android.utils.AppLogger
import com.lanredor.android.widgets.STATE_SUCCESS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext
import org.greenrobot.eventbus.EventBus
import org.readium.r2.shared.opds.ParseData
import org.readium.r2.shared.publication.Link
import kotlin.coroutines.CoroutineContext

/**
 * Plain launch calls run on the main thread through coroutineContext, while launch(backgroundDispatcher)
 * runs on the two-thread "bg" pool.
 */
class AccountManageDetailActivity : BaseToolbarActivity<AuthenticationPresenterImpl>(), AuthenticationContract.AuthenticationView, CoroutineScope{
    /**
     * The presenter calls in the remove handler and in showLoading run on this pool so they stay off
     * the main thread.
     */
    val backgroundDispatcher = newFixedThreadPoolContext(2, "bg")
    /**
     * Built on first use, which is the disconnect handler, and it takes this activity as its
     * context.
     */
    private val credentialsDao by lazy { AuthenticationCredentialsDao(this) }
    /**
     * Each of these getters calls findViewById on every access and caches nothing, so they only
     * work after the content layout has been set.
     */
    private val ll_bookshelf get() = findViewById<View>(R.id.ll_bookshelf)
    private val line_bookshelf get() = findViewById<View>(R.id.line_bookshelf)
    private val tv_title get() = findViewById<android.widget.TextView>(R.id.tv_title)
    private val tv_remove get() = findViewById<View>(R.id.tv_remove)
    private val ll_disconnect get() = findViewById<View>(R.id.ll_disconnect)
    private val line_disconnect get() = findViewById<View>(R.id.line_disconnect)

    override fun getContentLayoutId(): Int {
        return R.layout.activity_account_manage_detail
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each activity instance creates its own two-thread pool, so it is closed here to release
        // those threads.
        backgroundDispatcher.close()
    }

    /**
     * Assigned in initViews, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mAuthentication: Authentication

    companion object {
        /**
         * Authentication is read back with getSerializableExtra, so it has to be Serializable to
         * survive this round trip.
         */
        fun start(context: Context, authentication: Authentication){
            val intent = Intent(context, AccountManageDetailActivity::class.java)
            intent.putExtra(getExtraKey(), authentication)
            context.startActivity(intent)
        }

        /**
         * start and initViews both reach this key through getExtraKey, so writer and reader always
         * agree.
         */
        private val EXTRA_AUTHENTICATION = "data";
        fun getExtraKey() : String = EXTRA_AUTHENTICATION
    }

    override fun onShelfError() {
    }

    override fun showShelfFeed(parseData: ParseData?, moreLink: Link, title: String) {
        // Visibility changes must happen on the UI thread, so this method can safely be called
        // from a background thread such as the bg pool used by showLoading.
        runOnUiThread {
            ll_bookshelf.visibility = View.VISIBLE
            line_bookshelf.visibility = View.VISIBLE
            // Each call replaces the listener, so the row always opens the most recent moreLink.
            ll_bookshelf.setOnClickListener {
                OPDSActivity.startWithLink(mContext, moreLink)
            }
        }
    }

    override fun initViews() {
        presenter = AuthenticationPresenterImpl()

        // setupContent reads mAuthentication, so it must be assigned before that runs; the cast throws
        // if the extra is missing.
        mAuthentication = intent.getSerializableExtra(getExtraKey()) as Authentication
    }

    override fun setupContent() {
        super.setupContent()

        setTitle(mAuthentication.title)
        tv_title.text = mAuthentication.title
        tv_remove.setOnClickListener {
            launch (backgroundDispatcher) {
                presenter.deleteAuthentication(this@AccountManageDetailActivity, mAuthentication)
            }

        }
        ll_disconnect.setOnClickListener {
            // Runs on the main thread: credentials are deleted, a refresh event tells the
            // bookshelf to reload, then the disconnect row and its divider are hidden.
            launch {
                val identifier = mAuthentication.identifier
                credentialsDao.deleteCredentials(identifier)
                EventBus.getDefault().post(BookshelfRefreshEvent())
                setDisconnectVisible(false)
            }
        }
        // The disconnect row and its divider show only when isAuthenticated reports true, and are
        // hidden otherwise.
        launch {
            val authenticated = mAuthentication.isAuthenticated(this@AccountManageDetailActivity)
            setDisconnectVisible(authenticated)
        }

        // When canDelete is false, tv_remove keeps whatever visibility the layout gives it.
        if (mAuthentication.permissions.canDelete) {
            AppLogger.log("mAuthentication.canRemove===")
            setRemoveVisible(true)
        }
        // A read-only account hides the remove action even when deletion is allowed
        if (mAuthentication.permissions.isReadonly) {
            AppLogger.log("mAuthentication.isReadonly===")
            setRemoveVisible(false)
        }
    }

    override fun showLoading() {
        // The screen is marked loaded at once, and the bookshelf row stays hidden until
        // showShelfFeed is called.
        setLoadingState(STATE_SUCCESS)
        launch (backgroundDispatcher) {
            presenter.getBookShelfBooks(this@AccountManageDetailActivity, mAuthentication)
        }
    }

    override fun showLoadingIndicator() {
    }

    override fun hideLoading() {
    }

    override fun onAuthenticationAdded() {
    }

    override fun onAuthenticationSelected(authentication: Authentication) {
    }

    override fun onAuthenticationDeleted(authentication: Authentication) {
        // Listeners receive the deletion event before this screen finishes.
        EventBus.getDefault().post(AuthenticationDeletedEvent(true))
        finish()
    }
    override fun onDeleteError() {
    }

    /**
     * This context holds no Job, so coroutines launched from it are not children of any parent
     * job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main


    /**
     * The row and its divider always switch together, and GONE also removes them from the layout.
     */
    private fun setDisconnectVisible(show:Boolean){
        if (show){
            ll_disconnect.visibility = View.VISIBLE
            line_disconnect.visibility = View.VISIBLE
        }else{
            ll_disconnect.visibility = View.GONE
            line_disconnect.visibility = View.GONE
        }
    }

    private fun setRemoveVisible(show: Boolean){
        if (show){
            tv_remove.visibility = View.VISIBLE
        }else{
            tv_remove.visibility = View.GONE
        }
    }

}
