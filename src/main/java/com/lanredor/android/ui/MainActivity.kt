package com.lanredor.android.ui

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanredor.android.R
import com.lanredor.android.ui.base.BaseMainActivity
import com.lanredor.android.ui.catalogs.CatalogsFragment
import com.lanredor.android.ui.home.HomeFragment
import com.lanredor.android.ui.setting.AccountManageActivity
import com.lanredor.android.ui.setting.PreferencesActivity
import com.lanredor.android.utils.BookImportUtilities
import com.lanredor.android.utils.FileDownloadUtilities
import mvp.lib.core.base.presenter.OpdsBookDetailPresenter
import mvp.lib.core.base.view.OpdsView

/**
 * The main screen: the home shelf and the catalogs, with the accounts and settings screens one tap
 * away.
 */
class MainActivity : BaseMainActivity<OpdsBookDetailPresenter>(), OpdsView {

    companion object {
        fun newIntent(context: Context): Intent = Intent(context, MainActivity::class.java)
    }

    override fun getContentLayoutId(): Int = R.layout.activity_main

    override fun initViews() {
        presenter = OpdsBookDetailPresenter()
        // Imports, such as the preloaded books the home shelf asks for, run while this screen lives.
        BookImportUtilities.getInstance(this).register()
        FileDownloadUtilities.getInstance(this).initDownloader()
    }

    override fun setupContent() {
        super.setupContent()
        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        navigation.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_home -> show(HomeFragment())
                R.id.navigation_catalogs -> show(CatalogsFragment.newInstance())
                R.id.navigation_accounts -> AccountManageActivity.start(this)
                R.id.navigation_preferences -> PreferencesActivity.start(this)
            }
            // Only the two tabs stay selected; the other entries open their own screens.
            item.itemId == R.id.navigation_home || item.itemId == R.id.navigation_catalogs
        }
        if (supportFragmentManager.findFragmentById(R.id.main_container) == null) show(HomeFragment())
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.main_container, fragment).commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        BookImportUtilities.getInstance(this).unregister()
    }
}
