package com.lanredor.android.utils.extensions.android

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow

/**
 * Collects the flow in [owner]'s scope, running [action] only while [owner] is started; the
 * collection ends when [owner] is destroyed.
 */
fun <T> Flow<T>.collectWhenStartedIn(owner: LifecycleOwner, action: suspend (T) -> Unit): Job =
    owner.lifecycleScope.launchWhenStarted { collect { action(it) } }
