/*
 * Queries and places payment orders through PayRepository. checkOrder returns a cold flow that
 * fetches an order's status and treats a non-OK body as an error, so the request is retried up to
 * ten more times. It shows loading on start and dismisses it when the flow ends. If every attempt
 * fails, the error goes to the pay result listener with code 0. createOrder hands order placement
 * to the root view's view model request.
 */
package com.lanvilia.alone.pay

import com.lanvilia.alone.R
import com.lanvilia.alone.DiffOfPay
import com.lanvilia.alone.base.IRootView
import com.lanvilia.alone.bean.PlaceOrder
import com.lanvilia.alone.repository.PayRepository
import com.sixrpg.cgnetwork.core.ResResponse
import com.sixrpg.cgnetwork.core.apiCall
import com.sixrpg.cgnetwork.core.bean.ResCode
import com.sixrpg.cgnetwork.core.exception.ApiException
import com.sixrpg.opalyer.antiaddictionkit.bean.BaseResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retry

import muccyalone.AppContext
import muccyalone.RequestOptions

object PayHelper {
    fun checkOrder(rootView: IRootView<*>, orderId: String): Flow<ResResponse<BaseResult<String>>> {
        return flow {
            // Give the backend time to settle the order before querying it
            delay(2000)
            val res = apiCall { PayRepository.api().checkOrder(orderId) }
            res.onSuccess {
                if (!it.isOk()) {
                    // Throwing here makes retry rerun the whole block, wait included, instead of
                    // emitting a failed status.
                    throw ApiException(ResCode.NETWORK_ERROR.code, it.msg)
                }
            }
            emit(res)
        }
            .retry(10)
            .flowOn(Dispatchers.IO)
            .onStart { rootView.getViewModel().uiEvent().showLoading().call() }
            .catch {
                // Only reached after all eleven attempts fail; onCompletion still runs afterwards.
                rootView.getViewModel().uiEvent().dismissLoading().call()
                // No report is made when no listener is set.
                DiffOfPay.payCallback
                    ?.invoke(
                        0,
                        "${AppContext.getString(R.string.order_check_error)}:${it}"
                    )
            }
            .onCompletion { rootView.getViewModel().uiEvent().dismissLoading().call() }
    }

    fun createOrder(
        rootView: IRootView<*>,
        orderReqData: CgSkuDetail
    ): Flow<ResResponse<BaseResult<PlaceOrder>>> {
        return rootView.getViewModel().request(
            RequestOptions(true, false),
            block = { PayRepository.placeOrder(orderReqData) }
        )
    }
}
