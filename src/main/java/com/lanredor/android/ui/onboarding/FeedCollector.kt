/*
 * Hides the publication list's progress bar once a feed arrives.
 */
package com.lanredor.android.ui.onboarding

import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.shared.opds.Feed

class FeedCollector(
    private val fragment: AddPublicationsFragment,
    private val scope: LifecycleCoroutineScope
) : FlowCollector<Feed> {
    override suspend fun emit(value: Feed) {
        // Every emitted feed hides it, and the feed's content is ignored.
        fragment.contentBinding.progressBar.visibility = View.GONE
    }
}
