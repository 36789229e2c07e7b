package com.lanvilia.alone.base

import androidx.lifecycle.LifecycleOwner
import com.sixrpg.cgnetwork.core.ResResponse
import com.sixrpg.cgnetwork.core.apiCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import muccyalone.RequestOptions
import muccyalone.Tips

/** A screen that runs its server requests through its view model. */
interface IRootView<T : BaseViewModel> : LifecycleOwner {
    fun getViewModel(): T
}

open class BaseViewModel(private val uiEvent: UiEvent) {
    fun uiEvent() = uiEvent

    /** Runs `block` in the background into one `ResResponse`, with the loading view around it. */
    fun <R> request(options: RequestOptions, block: suspend () -> R): Flow<ResResponse<R>> =
        flow { emit(apiCall { block() }) }
            .flowOn(Dispatchers.IO)
            .onStart { if (options.showLoading) uiEvent.showLoading().call() }
            .onEach { it.onErrorException { e -> if (options.showError) Tips.show(e.message.toString()) } }
            .onCompletion { if (options.showLoading) uiEvent.dismissLoading().call() }
}

/** Shows (true) or hides (false) the loading view. */
class UiEvent(private val loading: (Boolean) -> Unit) {
    fun interface Action {
        fun call()
    }

    fun showLoading() = Action { loading(true) }

    fun dismissLoading() = Action { loading(false) }
}
