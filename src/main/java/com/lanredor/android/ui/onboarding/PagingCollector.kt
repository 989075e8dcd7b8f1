package com.lanredor.android.ui.onboarding

import androidx.lifecycle.LifecycleCoroutineScope
import d.j.k1
import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.shared.publication.Publication

class PagingCollector(
    private val fragment: AddPublicationsFragment,
    private val scope: LifecycleCoroutineScope
) : FlowCollector<k1<Publication>> {

    /**
     * Passes every emitted paging value to the fragment's adapter, in emission order.
     */
    override suspend fun emit(value: k1<Publication>) {
        fragment.adapter.h0(value)
    }
}
