/*
 * Stand-in for the sixrpg cgnetwork library (not served by any registry): a call's result or
 * its error, and apiCall that runs a suspend call into one.
 */
package com.sixrpg.cgnetwork.core

import com.sixrpg.cgnetwork.core.bean.ResCode
import com.sixrpg.cgnetwork.core.exception.ApiException
import kotlin.coroutines.cancellation.CancellationException

class ResResponse<T>(private val data: T?, private val exception: ApiException?) {
    @Suppress("UNCHECKED_CAST")
    fun onSuccess(block: (T) -> Unit): ResResponse<T> {
        if (exception == null) block(data as T)
        return this
    }

    fun onErrorException(block: (ApiException) -> Unit): ResResponse<T> {
        exception?.let(block)
        return this
    }
}

suspend fun <T> apiCall(call: suspend () -> T): ResResponse<T> = try {
    ResResponse(call(), null)
} catch (e: CancellationException) {
    throw e
} catch (e: ApiException) {
    ResResponse(null, e)
} catch (e: Exception) {
    ResResponse(null, ApiException(ResCode.NETWORK_ERROR.code, e.message))
}
