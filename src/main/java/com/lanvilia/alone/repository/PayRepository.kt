/*
 * Places an order on the game server for a shop item, using the token saved at login.
 */
package com.lanvilia.alone.repository

import com.lanvilia.alone.pay.CgSkuDetail
import com.sixrpg.opalyer.antiaddictionkit.CgAntiAddiction
import muccyalone.AppContext

object PayRepository {
    fun api() = gameApi()

    suspend fun placeOrder(sku: CgSkuDetail) =
        api().placeOrder(CgAntiAddiction.getInstance().getToken(AppContext.context), sku.goodsId, sku.payType, sku.sdkUserID)
}
