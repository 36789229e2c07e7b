package com.lanvilia.alone.pay

/** A goods item for the shop, filled by the price query and then by the placed order. */
class CgSkuDetail {
    var goodsId = 0
    var pkgName = ""
    var price = ""
    var payType = 0
    var sdkUserID: String? = null
    var orderStr: String? = null
    var orderId: String? = null
    var internalUser = false
}
