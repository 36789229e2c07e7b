/*
 * Connects the in-app shop to a backend and to the Xiaomi game-center payment SDK.
 * `queryGoodsPrices` and `queryGoodsCount` send the anti-addiction login token to backend
 * endpoints through `HttpUtil` and return their results through plain callbacks. `startPay`
 * creates an order through `PayHelper`. It then either finishes at once for an internal user, or
 * hands the order to `miUniPay` and confirms it with `checkOrder`. Every payment outcome goes
 * through the shared `payCallback`, so it must be set before `startPay` is called.
 */
package com.lanvilia.alone

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.gson.reflect.TypeToken
import com.lanvilia.alone.base.IRootView
import com.lanvilia.alone.bean.MuxiGoodsInfo
import com.lanvilia.alone.bean.PlaceOrder
import com.lanvilia.alone.pay.CgSkuDetail
import com.lanvilia.alone.pay.PayHelper
import com.lanvilia.alone.repository.AccountRepository
import com.lanvilia.alone.util.flowWithLifecycle
import com.sixrpg.cgnetwork.core.exception.ApiException
import com.sixrpg.opalyer.antiaddictionkit.CgAntiAddiction
import com.sixrpg.opalyer.antiaddictionkit.bean.BaseResult
import com.sixrpg.opalyer.antiaddictionkit.util.HttpUtil
import com.sixrpg.opalyer.antiaddictionkit.util.NetCallback
import com.sixrpg.opalyer.antiaddictionkit.util.ThreadSwitchHelper
import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import muccyalone.AppContext

object DiffOfPay {

    private const val TAG = "DiffOfPay"

    var loginCallback: ((isSuccess: Boolean, errorMsg: String?) -> Unit?)? = null
    /**
     * Receives every result of `startPay` and `checkOrder`. A code of 1 means success; 0 or -1
     * means failure, cancellation or an error, with a message to show.
     */
    var payCallback: ((code: Int, msg: String) -> Unit?)? = null

    /**
     * Asks the backend for the final state of an order after the SDK reports completion. Because
     * it uses `collectLatest`, a newer emission cancels the handling of an older one that is still
     * running.
     */
    private fun checkOrder(rootView: IRootView<*>, orderId: String) {
        rootView.lifecycleScope.launch(Dispatchers.Main) {
            PayHelper.checkOrder(rootView, orderId)
                .flowWithLifecycle(rootView.lifecycle, Lifecycle.State.CREATED)
                .collectLatest { response ->
                    response
                        .onSuccess { result: BaseResult<String> ->
                            if (result.isOk()) {
                                // Only the exact data string `TRADE_SUCCESS` counts as paid. Any
                                // other state, such as a pending one, is reported as a failure
                                // with that state added to the message.
                                if ("TRADE_SUCCESS" == result.data.toString()) {
                                    payCallback?.invoke(1, AppContext.getString(R.string.pay_success))
                                } else {
                                    payCallback?.invoke(0, AppContext.getString(R.string.pay_fail) + ":" + result.data)
                                }
                            } else {
                                // The backend answered but did not say ok, so the order state is
                                // unknown and is reported as a check error rather than a payment
                                // failure.
                                payCallback?.invoke(0, AppContext.getString(R.string.order_check_error))
                            }
                        }
                        .onErrorException { e: ApiException ->
                            payCallback?.invoke(0, AppContext.getString(R.string.pay_fail) + ":" + e.message)
                        }
                }
        }
    }

    /**
     * Chooses the toast text from the current connectivity. If there is no network, it shows a
     * retry hint; otherwise it shows a generic call-failure message.
     */
    private fun showNetworkError(context: Context) {
        if (!HttpUtil.checkNetStatus()) {
            Toast.makeText(context, "网络异常, 60s后重试", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "接口调用失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Looks up backend price data for the given goods ids and maps each entry to a `CgSkuDetail`.
     * The callback gets null on any failure or a missing login, and a possibly empty list on
     * success.
     */
    fun queryGoodsPrices(
        context: Context,
        id: ArrayList<String>,
        callback: (value: ArrayList<CgSkuDetail>?) -> Unit
    ) {
        val token = CgAntiAddiction.getInstance().getToken(context)

        // A null or empty token means no login. The callback fires at once with null on the
        // caller's thread, while the toast is posted to the UI thread.
        if (token == null || TextUtils.isEmpty(token)) {
            ThreadSwitchHelper.getInstance().doOnUiThread {
                Toast.makeText(context, "未登录，请先登录。", Toast.LENGTH_SHORT).show()
            }
            callback(null)
            return
        }

        val querys = HashMap<String, String>()
        querys["token"] = token
        // The ids travel as one comma-separated parameter, for example ["3","7"] becomes "3,7".
        querys["goodsIds"] = id.joinToString(",")
        val query = HttpUtil.formatQueryData(querys)
        val list = ArrayList<CgSkuDetail>()
        HttpUtil.get(
            "apiuser/v1/goods/findGoodsPriceByGoodsIds",
            query,
            object : TypeToken<BaseResult<List<MuxiGoodsInfo>>>() {}.type,
            object : NetCallback<BaseResult<List<MuxiGoodsInfo>>> {
                override fun onStart() {
                }

                override fun onNext(result: BaseResult<List<MuxiGoodsInfo>>) {
                    Log.d("HttpUtil", "next$result")
                    if (result.isOk()) {
                        val data = result.data

                        if (!data.isNullOrEmpty()) {
                            for (i in data.indices) {
                                val detail = CgSkuDetail()
                                detail.goodsId = data[i].id.toInt()
                                detail.pkgName = data[i].goodsName

                                val goodsPriceStr = data[i].goodsPrice.toString()
                                // Whole prices lose their decimal tail, so "6.00" becomes "6",
                                // while "6.50" stays "6.50".
                                detail.price = if (goodsPriceStr.endsWith(".00")) {
                                    goodsPriceStr.dropLast(3).toInt().toString()
                                } else {
                                    goodsPriceStr
                                }
                                list.add(detail)
                            }
                        }
                        // An ok response with no data still yields an empty list, not null, so
                        // callers can tell "no goods" from a failed request.
                        callback(list)
                    } else {
                        callback(null)
                        Toast.makeText(context, "获取商品信息失败", Toast.LENGTH_SHORT).show()
                    }
                }

                // On a transport error the user sees two toasts: the generic fetch failure, then
                // the network-specific message from `showNetworkError`.
                override fun onError(exception: Exception) {
                    Log.d("HttpUtil", "onError$exception")
                    callback(null)
                    Toast.makeText(context, "获取商品信息失败", Toast.LENGTH_SHORT).show()
                    showNetworkError(context)
                }
            }
        )
    }

    /**
     * Asks how many of one goods item the logged-in user has bought. The value comes from the
     * backend data, and -1 is used for every failure path, including a missing login.
     */
    fun queryGoodsCount(
        id: Int,
        context: Activity,
        callback: (value: Int?) -> Unit
    ) {
        val querys = HashMap<String, String>()

        val token = CgAntiAddiction.getInstance().getToken(context)
        if (token == null || TextUtils.isEmpty(token)) {
            ThreadSwitchHelper.getInstance().doOnUiThread {
                Toast.makeText(context, "未登录，请先登录。", Toast.LENGTH_SHORT).show()
            }
            callback(-1)
            return
        }

        querys["token"] = token
        querys["goodsId"] = id.toString()
        val query = HttpUtil.formatQueryData(querys)
        HttpUtil.get(
            "apiuser/v1/goods/findGoodsCountByUserId",
            query,
            object : TypeToken<BaseResult<Int>>() {}.type,
            object : NetCallback<BaseResult<Int>> {
                override fun onStart() {

                }

                override fun onNext(result: BaseResult<Int>) {
                    Log.d("HttpUtil", "next$result")
                    if (result.isOk()) {
                        val data = result.data
                        // `result.data` is passed on unchanged, so the type allows null to reach
                        // the callback even when the response is ok.
                        callback(data)
                    } else {
                        callback(-1)
                        Toast.makeText(context, "获取购买数量失败", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(exception: Exception) {
                    Log.d("HttpUtil", "onError$exception")
                    Toast.makeText(context, "获取购买数量失败", Toast.LENGTH_SHORT).show()
                    callback(-1)
                    showNetworkError(context)
                }
            }
        )
    }

    fun prepare(activity: AppCompatActivity) {
    }

    /**
     * Creates a backend order for `sku`, then settles it. An internal user is marked paid with no
     * SDK step. Any other user with a positive price goes through `miUniPay`, and that result is
     * checked on the server.
     */
    @SuppressLint("SuspiciousIndentation")
    fun startPay(activity: Activity, rootView: IRootView<*>, sku: CgSkuDetail) {
        sku.payType = 10
        // The SDK user id is stored on `sku` before the order request so that `createOrder` sends
        // it.
        sku.sdkUserID = AccountRepository.getSdkUserId(activity)

        rootView.lifecycleScope.launch(Dispatchers.Main) {
            PayHelper.createOrder(rootView, sku)
                .flowWithLifecycle(rootView.lifecycle, Lifecycle.State.CREATED)
                .collect { response ->
                    response
                        .onSuccess { result: BaseResult<PlaceOrder> ->
                            val order = result.data
                            // An order is treated as created only if the response is ok and
                            // carries data. Otherwise the server message goes to `payCallback`
                            // with -1.
                            if (result.isOk() && order != null) {
                                sku.orderStr = order.orderStr
                                sku.orderId = order.orderId
                                sku.internalUser = order.internalUser
                                // The server's order price replaces the price shown in the shop,
                                // so any later use of `sku.price` reflects the amount actually
                                // charged.
                                sku.price = order.orderPrice.toString()

                                // 这用户是内购用户
                                if (sku.internalUser) {
                                    payCallback?.invoke(1, "支付成功")
                                    return@onSuccess
                                }

                                /**
                                 * 这是三方支付，走xiao mi
                                 */
                                if (!(order.orderPrice > 0)) {
                                    // This rejects zero, negative and NaN prices, because NaN
                                    // fails `> 0` too, before any SDK call is made.
                                    payCallback?.invoke(-1, AppContext.getString(R.string.pay_fail))
                                    return@onSuccess
                                }

                                // 成功下单了，再支付
                                try {
                                    // The login token is passed as `cpUserInfo`, so the SDK
                                    // payment carries the same session that the backend calls use.
                                    val userSession = CgAntiAddiction.getInstance().getToken(activity)

                                    //小米支付
                                    val miBuyInfo: MiBuyInfo = MiBuyInfo()
                                    miBuyInfo.cpOrderId = order.orderId
                                    miBuyInfo.cpUserInfo = userSession
                                    // The amount is rounded up to a whole number, for example 5.2
                                    // becomes 6.
                                    miBuyInfo.amount = Math.ceil(order.orderPrice).toInt()

                                    MiCommplatform.getInstance()
                                        .miUniPay(activity, miBuyInfo) { code ->
                                            // 0：支付完成，查询订单；-18004：用户取消；-18006：不做处理；其它按支付失败处理
                                            when (code) {
                                                -18006 -> {
                                                }
                                                // Success from the SDK is not reported directly. The
                                                // backend is asked first, and `checkOrder` then
                                                // invokes `payCallback`.
                                                0 -> checkOrder(rootView, order.orderId)
                                                -18004 -> payCallback?.invoke(-1, AppContext.getString(R.string.pay_cancel))
                                                -18003 -> payCallback?.invoke(-1, AppContext.getString(R.string.pay_fail))
                                                else -> payCallback?.invoke(-1, AppContext.getString(R.string.pay_fail))
                                            }
                                        }
                                } catch (e: Throwable) {
                                    // This catches anything thrown while building or starting the
                                    // SDK payment, including errors from `getToken` or `miUniPay`.
                                    // It reports them with code 0 instead of letting them escape
                                    // the coroutine.
                                    payCallback?.invoke(0, AppContext.getString(R.string.pay_fail) + ":" + e.message)
                                }

                            } else {
                                payCallback?.invoke(-1, result.msg.toString())
                            }
                        }
                        .onErrorException { e ->
                            payCallback?.invoke(0, e.message.toString())
                        }
                }
        }
    }
}
