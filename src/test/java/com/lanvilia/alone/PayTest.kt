/*
 * Robolectric tests of DiffOfPay's price, count and payment calls against the game server. Three
 * helpers wrap the callback calls, keep the answer in a local and idle the main looper until it
 * arrives, so each call finishes before the next assertion. Prices and counts expect a login
 * first. Payment outcomes depend on the server's internal-user list, the goods catalogue and the
 * SDK's payAnswer.
 */
package com.lanvilia.alone

import com.lanvilia.alone.pay.CgSkuDetail
import com.xiaomi.gamecenter.sdk.MiCommplatform
import gameserver.GameServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PayTest {
    /**
     * Formats each item as "goodsId pkgName price"; a separate done flag is needed because a null
     * list is a valid answer.
     */
    private fun prices(activity: MainActivity, vararg ids: String): List<String>? {
        var answer: List<String>? = null
        var done = false
        DiffOfPay.queryGoodsPrices(activity, arrayListOf(*ids)) { list ->
            answer = list?.map { "${it.goodsId} ${it.pkgName} ${it.price}" }
            done = true
        }
        Host.idleUntil { done }
        return answer
    }

    /**
     * The wait ends on any Int, so -1 for a signed-out user counts as an answer.
     */
    private fun count(activity: MainActivity, id: Int): Int? {
        var answer: Int? = null
        DiffOfPay.queryGoodsCount(id, activity) { answer = it }
        Host.idleUntil { answer != null }
        return answer
    }

    private fun pay(activity: MainActivity, id: Int): String {
        var answer: String? = null
        // payCallback is shared, so each payment replaces it before starting.
        DiffOfPay.payCallback = { code, msg -> answer = "$code $msg" }
        DiffOfPay.startPay(activity, activity, CgSkuDetail().apply { goodsId = id })
        Host.idleUntil { answer != null }
        return answer!!
    }

    @Test
    fun pricesAndCountNeedLoginAndKnownIds() {
        val activity = Host.start()
        assertNull(prices(activity, "1"))
        assertEquals("未登录，请先登录。", ShadowToast.getTextOfLatestToast())
        // The count answers -1 while signed out.
        assertEquals(-1, count(activity, 1))

        Host.login(activity)
        // The test expects the prices in the order of the ids asked.
        assertEquals(listOf("1 Coins 6", "2 Gems 6.50"), prices(activity, "1", "2"))
        assertEquals(0, count(activity, 1))
        // One unknown id fails the whole query, giving null and a tip.
        assertNull(prices(activity, "1", "9"))
        assertEquals("获取商品信息失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun internalUserIsPaidAtOnce() {
        val activity = Host.start()
        // Uid 90001 is expected to be an internal user, and the server marks such an order paid as
        // soon as it is placed.
        Host.login(activity, uid = "90001")
        assertEquals("1 支付成功", pay(activity, 1))
        assertEquals(1, count(activity, 1))
    }

    @Test
    fun zeroPriceUnpaidCancelAndUnknownGoodsFail() {
        val activity = Host.start()
        Host.login(activity)
        assertEquals("-1 支付失败", pay(activity, 3))
        // Goods 1 fails because Host.start sets payAnswer to PAY_FAILED.
        assertEquals("-1 支付失败", pay(activity, 1))
        // The test expects -18004 to be reported as a cancel.
        MiCommplatform.payAnswer = { -18004 }
        assertEquals("-1 支付取消", pay(activity, 1))
        // For an id missing from the catalogue, the server's fail message becomes the callback
        // message.
        assertEquals("-1 unknown goods 9", pay(activity, 9))
        // None of the failed or cancelled payments counts as bought.
        assertEquals(0, count(activity, 1))
    }

    @Test
    fun sdkPaymentIsConfirmedByTheServer() {
        val activity = Host.start()
        Host.login(activity)
        // Only here is the SDK paid: it tells the server, as its payment notice would.
        MiCommplatform.payAnswer = { GameServer.orders[it.cpOrderId]!!.paid = true; 0 }
        assertEquals("1 支付成功", pay(activity, 1))
        assertEquals(1, count(activity, 1))
        MiCommplatform.payAnswer = { 0 }
        // An SDK success without the server's paid flag leaves the order at WAIT_BUYER_PAY, which
        // is reported with code 0.
        assertEquals("0 支付失败:WAIT_BUYER_PAY", pay(activity, 1))
    }
}
