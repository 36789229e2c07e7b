/*
 * Exposes AndroidX flowWithLifecycle, which collects a flow only while the lifecycle is at least
 * the given state; the import alias keeps the same-named extension from calling itself.
 */
package com.lanvilia.alone.util

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.flow.Flow
import androidx.lifecycle.flowWithLifecycle as lifecycleFlow

fun <T> Flow<T>.flowWithLifecycle(lifecycle: Lifecycle, minActiveState: Lifecycle.State): Flow<T> =
    lifecycleFlow(lifecycle, minActiveState)

object LifecycleFlowHelper {
    fun <T> bindLifecycle(flow: Flow<T>, lifecycle: Lifecycle, state: Lifecycle.State) =
        flow.flowWithLifecycle(lifecycle, state)
}
