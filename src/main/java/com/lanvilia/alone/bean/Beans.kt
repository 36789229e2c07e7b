package com.lanvilia.alone.bean

/** One goods item as the game server lists it. */
class MuxiGoodsInfo(val id: String, val goodsName: String, val goodsPrice: String)

/** The game server's answer to a placed order. */
class PlaceOrder(val orderStr: String, val orderId: String, val internalUser: Boolean, val orderPrice: Double)

/** The game's config JSON: its `data.loginPicPath` names the login picture. */
class AntiAddictionConfigWrapper(val data: Data) {
    class Data(val loginPicPath: String)
}
