/*
 * Stand-in for the game's server (login, goods prices and counts, orders), on a free loopback
 * port, for the start command and the tests. Answers come from the request and from goods.json.
 */
package gameserver

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object GameServer {
    class Order(val uid: String, val goodsId: String, var paid: Boolean)
    private class Goods(val id: String, val goodsName: String, val goodsPrice: String)
    private class Catalogue(val goods: List<Goods>, val internalUsers: List<String>)

    private val gson = Gson()
    private val catalogue = gson.fromJson(File("stubs/gameserver/goods.json").readText(), Catalogue::class.java)
    private val users = ConcurrentHashMap<String, String>()
    val orders = ConcurrentHashMap<String, Order>()

    /** Starts the server and points the setting `server.url` at it. */
    fun start(): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/apiuser/v1/") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val body = gson.toJson(answer(exchange.requestURI.path.removePrefix("/apiuser/v1/"), query)).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}/".also { System.setProperty("server.url", it) }
    }

    private fun ok(data: Any?) = mapOf("code" to 0, "msg" to "ok", "data" to data)

    private fun fail(msg: String) = mapOf("code" to 1, "msg" to msg)

    private fun answer(path: String, query: Map<String, String>): Map<String, Any?> {
        if (path == "user/login") {
            val uid = query["uid"].orEmpty()
            if (query["sessionId"].isNullOrEmpty() || uid.isEmpty()) return fail("no session")
            return ok(mapOf("token" to UUID.randomUUID().toString().also { users[it] = uid }))
        }
        if (path == "order/checkOrder") {
            val order = orders[query["orderId"]] ?: return fail("unknown order")
            return ok(if (order.paid) "TRADE_SUCCESS" else "WAIT_BUYER_PAY")
        }
        val uid = users[query["token"]] ?: return fail("unknown token")
        val goodsId = query["goodsId"]
        return when (path) {
            "goods/findGoodsPriceByGoodsIds" -> ok(query["goodsIds"].orEmpty().split(",").map { id ->
                catalogue.goods.find { it.id == id } ?: return fail("unknown goods $id")
            })
            "goods/findGoodsCountByUserId" -> ok(orders.values.count { it.uid == uid && it.goodsId == goodsId && it.paid })
            "order/placeOrder" -> {
                val goods = catalogue.goods.find { it.id == goodsId } ?: return fail("unknown goods $goodsId")
                val internal = uid in catalogue.internalUsers
                val orderId = UUID.randomUUID().toString()
                orders[orderId] = Order(uid, goods.id, internal)
                ok(mapOf("orderStr" to "goodsId=${goods.id}&orderId=$orderId", "orderId" to orderId,
                    "internalUser" to internal, "orderPrice" to goods.goodsPrice.toDouble()))
            }
            else -> fail("unknown path $path")
        }
    }
}
