/* Stand-in for the Xiaomi game SDK: the signed-in account and an order to pay. */
package com.xiaomi.gamecenter.sdk.entry

class MiAccountInfo(val uid: String, val sessionId: String?, val nikename: String)

class MiBuyInfo {
    var cpOrderId: String? = null
    var cpUserInfo: String? = null
    var amount = 0
}
