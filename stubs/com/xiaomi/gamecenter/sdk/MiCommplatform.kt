/*
 * Stand-in for the Xiaomi game SDK's sign-in and billing (a service, not rebuilt). Login signs in
 * the account of the setting `mi.uid` with a new session id, or fails with the code of the
 * setting `mi.login.code`; pay answers unpaid. Answers come on the UI thread, as a screen's would.
 */
package com.xiaomi.gamecenter.sdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo
import java.util.UUID

fun interface OnLoginProcessListener {
    fun finishLoginProcess(code: Int, account: MiAccountInfo)
}

fun interface OnPayProcessListener {
    fun finishPayProcess(code: Int)
}

object MiCommplatform {
    const val PAY_FAILED = -18003

    /** The signed-in account, or null. */
    var miAccountInfo: MiAccountInfo? = null

    /** The pay screen's answer to an order; unpaid here. */
    var payAnswer: (MiBuyInfo) -> Int = { PAY_FAILED }

    fun getInstance() = this

    fun miLogin(activity: Activity, listener: OnLoginProcessListener) {
        val code = Integer.getInteger("mi.login.code", 0)
        val uid = System.getProperty("mi.uid", "10001")
        val account = MiAccountInfo(uid, UUID.randomUUID().toString(), "player$uid")
        if (code == 0) miAccountInfo = account
        Handler(Looper.getMainLooper()).post { listener.finishLoginProcess(code, account) }
    }

    fun miUniPay(activity: Activity, buyInfo: MiBuyInfo, listener: OnPayProcessListener) {
        Handler(Looper.getMainLooper()).post { listener.finishPayProcess(payAnswer(buyInfo)) }
    }
}
