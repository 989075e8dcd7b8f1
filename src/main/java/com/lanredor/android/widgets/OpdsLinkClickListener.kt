/*
 * Click listener that hands a fixed link to the OPDSUtilities instance for the activity, to be
 * opened in that activity; the clicked view is ignored.
 */
package com.lanredor.android.widgets

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.lanredor.android.utils.OPDSUtilities
import org.readium.r2.shared.publication.Link

internal class OpdsLinkClickListener : View.OnClickListener {
    private val activity: FragmentActivity
    private val link: Link

    constructor(activity: FragmentActivity, link: Link) {
        this.activity = activity
        this.link = link
    }

    override fun onClick(view: View) {
        OPDSUtilities.getInstance(activity).openLink(link, activity)
    }
}
