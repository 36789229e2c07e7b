package com.lanvilia.alone

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.xiaomi.gamecenter.sdk.MiCommplatform
import gameserver.GameServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Runs the program under Robolectric for the start command and the tests. */
object Host {
    val serverUrl by lazy { GameServer.start() }

    /** Starts the game-server stand-in once, then MainActivity, signed out of the SDK. */
    fun start(): MainActivity {
        serverUrl
        MiCommplatform.miAccountInfo = null
        MiCommplatform.payAnswer = { MiCommplatform.PAY_FAILED }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main looper until `done`, while the server and the background threads answer. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "no answer in 30 s" }
            Thread.sleep(10)
        }
    }

    fun loginStatus() = ShadowLog.getLogsForTag(MainActivity.TAG).lastOrNull()?.msg

    /** Taps the entry view as the SDK account `uid`, whose SDK login answers `code`. */
    fun login(activity: MainActivity, uid: String = "10001", code: Int = 0): String? {
        System.setProperty("mi.uid", uid)
        System.setProperty("mi.login.code", code.toString())
        ShadowLog.reset()
        activity.findViewById<View>(R.id.entry)!!.performClick()
        // An SDK failure answers at once; a signed-in account waits for the game server.
        idleUntil { code != 0 || loginStatus() != null }
        return loginStatus()
    }

    fun state(activity: MainActivity) = activity.findViewById<TextView>(R.id.login_state)!!.text.toString()
}
