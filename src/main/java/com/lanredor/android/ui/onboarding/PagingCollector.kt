/*
 * Forwards each PagingData snapshot from the books view model into the fragment's paged adapter.
 */
package com.lanredor.android.ui.onboarding

import androidx.lifecycle.LifecycleCoroutineScope
import androidx.paging.PagingData
import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.shared.publication.Publication

class PagingCollector(
    private val fragment: AddPublicationsFragment,
    private val scope: LifecycleCoroutineScope
) : FlowCollector<PagingData<Publication>> {

    override suspend fun emit(value: PagingData<Publication>) {
        // submitData suspends until a newer PagingData replaces this one, so emit stays suspended
        // while this generation is shown.
        fragment.adapter.submitData(value)
    }
}
