/*
 * Runs the app as a command. It logs in with the mi.uid and mi.login.code properties, then runs
 * each job of calls in turn and prints its answer. Each job waits on the main looper, within
 * idleUntil's 30-second limit, until its callback sets answer.
 */
package com.lanvilia.alone

import com.lanvilia.alone.pay.CgSkuDetail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The program's start (not a test): the game-server stand-in on loopback and MainActivity under
 * Robolectric, its login tapped, then the DiffOfPay jobs of `-Dcalls`, such as "prices 1,2;count 1;pay 1".
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Host.start()
        println("game server ${Host.serverUrl}, MainActivity up: ${Host.state(activity)}")
        val status = Host.login(activity, System.getProperty("mi.uid", "10001"), Integer.getInteger("mi.login.code", 0))
        println("$status, ${Host.state(activity)}")
        for (call in System.getProperty("calls", "").split(";").filter { it.isNotBlank() }) {
            // Each job needs exactly one argument after a space. A job with none makes the
            // destructuring throw IndexOutOfBoundsException, and any extra words are ignored.
            val (job, arg) = call.trim().split(" ")
            var answer: Any? = null
            // A null price list becomes the text "null", since a null answer would keep idleUntil
            // waiting; an unknown job name leaves answer null until idleUntil's check fails.
            when (job) {
                "prices" -> DiffOfPay.queryGoodsPrices(activity, ArrayList(arg.split(","))) { list ->
                    answer = list?.map { "${it.goodsId} ${it.pkgName} ${it.price}" } ?: "null"
                }
                "count" -> DiffOfPay.queryGoodsCount(arg.toInt(), activity) { answer = it }
                "pay" -> {
                    DiffOfPay.payCallback = { code, msg -> answer = "$code $msg" }
                    DiffOfPay.startPay(activity, activity, CgSkuDetail().apply { goodsId = arg.toInt() })
                }
            }
            Host.idleUntil { answer != null }
            println("$call -> $answer")
        }
    }
}
