/*
 * Shows the app's settings screen, which hosts a preference fragment built from R.xml.preferences.
 * start opens the activity, and initViews assigns a presenter to meet the base class's type.
 * setupContent sets the title and places the fragment into R.id.container. The fragment attaches a
 * theme change listener to the "themePref" list preference. showLoading marks the screen as loaded
 * right away.
 */
package com.lanredor.android.ui.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import com.lanredor.android.R
import com.lanredor.android.ui.base.BaseToolbarActivity
import com.lanredor.android.widgets.STATE_SUCCESS
import mvp.lib.core.base.view.OpdsView
import mvp.lib.core.base.presenter.OpdsBookDetailPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.newFixedThreadPoolContext
import kotlin.coroutines.CoroutineContext

class PreferencesActivity : BaseToolbarActivity<OpdsBookDetailPresenter>(), OpdsView, CoroutineScope {
    val backgroundDispatcher = newFixedThreadPoolContext(2, "bg")

    companion object {
        fun start(context: Context){
            val intent = Intent(context, PreferencesActivity::class.java)
            context.startActivity(intent)
        }
    }

    class PreferencesFragment : PreferenceFragmentCompat() {
        companion object {
            /**
             * The context argument is ignored, and each call returns a new instance.
             */
            fun create(context: Context): PreferencesFragment {
                return PreferencesFragment()
            }
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
            // If no preference has this key, the result is null and no listener is attached.
            val preference = findPreference("themePref") as ListPreference?
            preference?.setOnPreferenceChangeListener(ThemePreferenceChangeListener())
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    override fun getContentLayoutId(): Int {
        return R.layout.activity_preferences
    }

    override fun initViews() {
        presenter = OpdsBookDetailPresenter()
    }

    override fun onDestroy() {
        super.onDestroy()
        backgroundDispatcher.close()
    }

    override fun showLoading() {
        // Nothing here is fetched in the background, so the loaded state is set right away.
        setLoadingState(STATE_SUCCESS)
    }

    override fun setupContent() {
        super.setupContent()
        setTitle(getString(R.string.preferences))
        // replace clears any fragment already in R.id.container, so the container holds only this
        // one.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, PreferencesFragment.create(this))
        transaction.commit()

    }
}
