package com.lanredor.android.ui.reading

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Xml
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import com.lanredor.android.R
import com.lanredor.android.data.database.bean.MPublication
import com.lanredor.android.utils.PublicationOpener
import com.lanredor.android.utils.ToastHelper
import com.lanredor.android.widgets.ReadingSettingsDialog
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.navigator.R2BasicWebView
import org.readium.r2.navigator.databinding.ActivityR2ViewpagerBinding
import org.readium.r2.navigator.databinding.ViewpagerFragmentEpubBinding
import org.readium.r2.shared.Injectable
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.util.zip.ZipFile

/**
 * The reader of a stored EPUB. It unzips the file once under the cache and shows its reading order
 * (the package document's spine), one R2WebView page per resource, in an R2ViewPager. Its action
 * bar item opens the reading-settings sheet; every page gets the saved settings when it loads.
 */
class EpubActivity : AppCompatActivity(), ThemeChangeListener, ReadingSettingsDialog.Companion.DismissListener {

    companion object {
        /*
         * Intent API: utils.PublicationOpener.open(activity, publication) starts this activity with
         * the stored MPublication (Serializable) under PublicationOpener.EXTRA_PUBLICATION. Its href
         * is the path of the EPUB file, its title the action bar's title.
         */

        /** The SharedPreferences file of the reading settings, shared by every publication. */
        const val PREFERENCES = "reading_settings"

        /** The pager's background for each appearance: default, night, sepia. */
        private val BACKGROUNDS = listOf("#ffffff", "#000000", "#faf4e8")
    }

    private lateinit var binding: ActivityR2ViewpagerBinding
    private lateinit var preferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityR2ViewpagerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE)

        val publication = intent.getSerializableExtra(PublicationOpener.EXTRA_PUBLICATION) as? MPublication
        val pages = publication?.let { runCatching { readingOrder(unzip(File(it.href))) }.getOrNull() }
        if (publication == null || pages.isNullOrEmpty()) {
            ToastHelper.showMessage(this, getString(R.string.invalid_publication))
            finish()
            return
        }
        title = publication.title
        binding.resourcePager.adapter = PageAdapter(pages)
        applyTheme(0)
    }

    /** Unzips [epub] into the cache, once per file name. */
    private fun unzip(epub: File): File {
        val dir = File(cacheDir, "epub/${epub.name}")
        if (dir.isDirectory) return dir
        ZipFile(epub).use { zip ->
            for (entry in zip.entries()) {
                val out = File(dir, entry.name)
                if (entry.isDirectory || !out.canonicalPath.startsWith(dir.canonicalPath)) continue
                out.parentFile?.mkdirs()
                zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
            }
        }
        return dir
    }

    /** The files of the spine, in order, from the package document META-INF/container.xml names. */
    private fun readingOrder(dir: File): List<File> {
        var opfPath: String? = null
        parse(File(dir, "META-INF/container.xml")) {
            if (it.name == "rootfile" && opfPath == null) opfPath = it.getAttributeValue(null, "full-path")
        }
        val opf = File(dir, opfPath ?: return emptyList())
        val items = mutableMapOf<String, String>()
        val spine = mutableListOf<String>()
        parse(opf) {
            when (it.name) {
                "item" -> items[it.getAttributeValue(null, "id")] = it.getAttributeValue(null, "href")
                "itemref" -> spine.add(it.getAttributeValue(null, "idref"))
            }
        }
        return spine.mapNotNull { items[it] }.map { File(opf.parentFile, Uri.decode(it)) }
    }

    private fun parse(file: File, onStartTag: (XmlPullParser) -> Unit) {
        file.inputStream().use {
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            parser.setInput(it, null)
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG) onStartTag(parser)
            }
        }
    }

    /** Sets on [webView] each setting ReadingSettingsDialog wrote to UserProperties.json. */
    private fun pushUserProperties(webView: R2BasicWebView) {
        val file = File(filesDir, "${Injectable.Style.rawValue}/UserProperties.json")
        if (!file.isFile) return
        val properties = JSONArray(file.readText())
        for (i in 0 until properties.length()) {
            val property = JSONObject(properties.getString(i))
            webView.setProperty(property.getString("name"), property.getString("value"))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(R.string.reading_settings).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setOnMenuItemClickListener { showReadingSettings(); true }
        }
        return true
    }

    private fun showReadingSettings() {
        ReadingSettingsDialog.newInstance(this, preferences, emptyMap())
            .apply { resourcePager = binding.resourcePager }
            .show(supportFragmentManager, "ReadingSettingsDialog")
    }

    /** Gives the pager the background of the saved appearance. */
    override fun applyTheme(themeIndex: Int) {
        val appearance = preferences.getInt("appearance", 0)
        binding.resourcePager.setBackgroundColor(Color.parseColor(BACKGROUNDS[appearance]))
    }

    /** The pages already hold the new settings; nothing to restore. */
    override fun onDismissed() {}

    private inner class PageAdapter(private val pages: List<File>) : PagerAdapter() {
        override fun getCount() = pages.size

        override fun isViewFromObject(view: View, `object`: Any) = view === `object`

        @SuppressLint("SetJavaScriptEnabled")
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = ViewpagerFragmentEpubBinding.inflate(layoutInflater, container, true)
            page.webView.settings.javaScriptEnabled = true
            page.webView.settings.allowFileAccess = true
            page.webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) = pushUserProperties(page.webView)
            }
            page.webView.loadUrl(Uri.fromFile(pages[position]).toString())
            return page.root
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }
}
